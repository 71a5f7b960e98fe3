#!/usr/bin/env bash
# Starts the auction server stand-in on 127.0.0.1:80 (as root), then the app's MainActivity under
# Robolectric, which prints the screen once the first download is done.
set -eu
cd "$(dirname "$0")"
mvn -B -q test-compile
java -cp target/test-classes servidor.ServidorRemates 80 stubs/server &
servidor=$!
trap 'kill $servidor' EXIT
sleep 1
mvn -B -q surefire:test -Dtest=StartApp
