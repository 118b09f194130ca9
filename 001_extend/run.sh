#!/bin/sh
# Starts a launcher of this module: ./run.sh <main class> [-Dname=value ...]
# PREPEND puts a module's classes (zp2/target/classes, ../002_zp/target/classes) before these.
cd "$(dirname "$0")"
main=$1
shift
exec java -DWORKDIR=. "$@" -cp "${PREPEND:+$PREPEND:}target/classes:$(cat target/classpath.txt)" "$main"
