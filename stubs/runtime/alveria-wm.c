/*
 * Stand-in for the runtime's window manager (usr/bin/alveria-wm), which Session starts beside the
 * X server: it says which display it manages, then runs until SIGTERM and exits 0.
 */
#include <signal.h>
#include <stdio.h>
#include <stdlib.h>
#include <unistd.h>

static volatile sig_atomic_t stop;

static void on_term(int sig) { stop = 1; }

int main(void) {
    const char *display = getenv("DISPLAY");
    signal(SIGTERM, on_term);
    printf("alveria-wm: managing display %s\n", display ? display : "(none)");
    fflush(stdout);
    while (!stop) pause();
    puts("alveria-wm: stopped");
    return 0;
}
