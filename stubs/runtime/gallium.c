/*
 * Stand-in for the runtime's Mesa Gallium library (usr/lib/libgallium-<version>.so, the file
 * Drivers reads the bundled Mesa version from): it only reports that version.
 */
const char *gallium_version(void) { return MESA_VERSION; }
