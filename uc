#!/usr/bin/env bash
# Starts the interactive uc> console (UCInteractiveApplication) from this repository after the build (target/, or $SLC_BUILD_DIR).
root="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
build="${SLC_BUILD_DIR:-$root/target}"
exec java -cp "$build/classes:$(cat "$build/classpath.txt")" com.pelnelio.uc.cli.interactive.internal.UCInteractiveApplication "$@"
