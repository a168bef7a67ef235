#!/usr/bin/env bash
# The start: builds the stand-in server and DeathPlus when their sources are newer than the build,
# then runs the stand-in server in server/ with DeathPlus.jar in its plugins folder. The console
# reads standard input; see README.md for its verbs.
set -euo pipefail
cd "$(dirname "$0")"
stubs_jar=stubs/target/standin-server-1.0.jar
if [ ! -f "$stubs_jar" ] || [ -n "$(find stubs/src stubs/pom.xml -newer "$stubs_jar" -print -quit)" ]; then
    mvn -B -q -f stubs/pom.xml install
fi
if [ ! -f target/DeathPlus.jar ] || [ -n "$(find src/main pom.xml -newer target/DeathPlus.jar -print -quit)" ]; then
    mvn -B -q -DskipTests package
fi
mkdir -p server/plugins
cp target/DeathPlus.jar server/plugins/
exec java -cp "$stubs_jar:stubs/target/lib/*" standin.Main server "$@"
