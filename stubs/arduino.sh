#!/usr/bin/env bash
# STAND-IN for the Arduino PID controller: makes a virtual serial port pair with socat, one end
# linked as /dev/ttyUSB9 (or the port given as $1) for the panel, and runs stubs/Arduino.java on
# the other end. Both run until this script is stopped (Ctrl-C or a signal).
PORT="${1:-/dev/ttyUSB9}"
PEER="/tmp/arduino-standin-pty"
cd "$(dirname "$0")/.." || exit 1
rm -f "$PORT" "$PEER"
socat pty,raw,echo=0,link="$PORT" pty,raw,echo=0,link="$PEER" &
SOCAT=$!
trap 'kill $SOCAT $JAVA 2>/dev/null; rm -f "$PORT" "$PEER"' EXIT
trap 'exit 130' INT TERM
while [ ! -e "$PEER" ]; do sleep 0.1; done
java stubs/Arduino.java "$PEER" &
JAVA=$!
echo "Arduino stand-in on $PORT"
wait
