#!/usr/bin/env bash
# Runs the tool on the classes that `mvn -B package` compiled, with the arguments as given.
exec java -cp "$(dirname "$0")/target/classes" net.jalrerex.chromosphere.CommandMain "$@"
