/*
 * Stand-in for the game's own arm64 Linux binary (bin/arm64/factorio), built for this machine.
 * It prints its argv and environment, then the log line Session's watchdog looks for:
 * "Initialised OpenGL", or "Failed to create an application window" with STUB_NO_WINDOW=1.
 * With STUB_EXIT_STATUS=<n> it exits with n right after starting. It sends a short audio stream
 * to $ALVERIA_AUDIO ("FAB1", int32 LE rate, int32 LE channels, float32 LE PCM), prints each input
 * event read from $ALVERIA_INPUT, and runs until SIGTERM, when it exits 0 (unless
 * STUB_IGNORE_SIGTERM=1, a game that lingers after it is asked to quit).
 */
#include <math.h>
#include <signal.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/un.h>
#include <unistd.h>

extern char **environ;

static void on_term(int sig) { (void)sig; _exit(0); }

static int connect_to(const char *path) {
    struct sockaddr_un addr = { .sun_family = AF_UNIX };
    int fd = socket(AF_UNIX, SOCK_STREAM, 0);
    if (!path || fd < 0) return -1;
    /* A long path (a test's data folder) is reached from its own folder, by its file name */
    const char *name = strrchr(path, '/');
    if (strlen(path) >= sizeof addr.sun_path && name) {
        char folder[4096];
        snprintf(folder, sizeof folder, "%.*s", (int)(name - path), path);
        if (chdir(folder) == 0) path = name + 1;
    }
    strncpy(addr.sun_path, path, sizeof addr.sun_path - 1);
    if (connect(fd, (struct sockaddr *)&addr, sizeof addr) == 0) return fd;
    close(fd);
    return -1;
}

static void send_audio(void) {
    int fd = connect_to(getenv("ALVERIA_AUDIO"));
    if (fd < 0) return;
    int32_t head[3] = { 0, 48000, 2 };  /* little-endian on this machine */
    memcpy(head, "FAB1", 4);
    float pcm[2 * 4800];  /* 0.1 s of a 440 Hz tone */
    for (int i = 0; i < 4800; i++) pcm[2 * i] = pcm[2 * i + 1] = 0.2f * sinf(i * 2 * M_PI * 440 / 48000);
    if (write(fd, head, sizeof head) == sizeof head && write(fd, pcm, sizeof pcm) == sizeof pcm)
        printf("audio sent\n");
    close(fd);
}

int main(int argc, char **argv) {
    setvbuf(stdout, NULL, _IOLBF, 0);
    signal(SIGTERM, getenv("STUB_IGNORE_SIGTERM") ? SIG_IGN : on_term);
    for (int i = 0; i < argc; i++) printf("argv %d %s\n", i, argv[i]);
    for (char **e = environ; *e; e++) printf("env %s\n", *e);

    const char *status = getenv("STUB_EXIT_STATUS");
    if (status) {
        usleep(1000000);  /* long enough for the launcher to see the process */
        return atoi(status);
    }
    const char *no_window = getenv("STUB_NO_WINDOW");
    printf(no_window && !strcmp(no_window, "1") ? "Failed to create an application window\n" : "Initialised OpenGL\n");
    send_audio();

    for (;;) {
        int fd = connect_to(getenv("ALVERIA_INPUT"));
        if (fd >= 0) {
            uint8_t ev[4];
            while (read(fd, ev, 4) == 4) {
                int value = (int16_t)(ev[2] | ev[3] << 8);
                printf("input %s %d %d\n", ev[0] == 1 ? "button" : "axis", ev[1], value);
            }
            close(fd);
        }
        usleep(100000);
    }
}
