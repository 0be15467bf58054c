/*
 * Stand-in for a runtime tool (usr/bin/alveria-probe), run by Session.runTool and DebugPad's
 * run=: it loads the runtime's Gallium library through its usr/lib symlink, prints one line with
 * its version and exits 0.
 */
#include <stdio.h>
#include <unistd.h>

const char *gallium_version(void);

int main(void) {
    printf("alveria-probe: Mesa %s, pid %d\n", gallium_version(), (int) getpid());
    return 0;
}
