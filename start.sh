#!/usr/bin/env bash
# Starts the server stand-in (stubs/GameServerStub) and the game client in MicroEmulator on a
# 240x320 device, pointed at the stand-in through the MIDlet property Server-URL.
# PORT (default 7777) is the stand-in's port; SERVER_URL overrides the address the game uses.
set -euo pipefail
cd "$(dirname "$0")"
PORT="${PORT:-7777}"
if [ ! -f target/game-client-1.0.0.jar ] || [ -n "$(find src stubs pom.xml -newer target/game-client-1.0.0.jar -print -quit)" ]; then
    mvn -B -q package -DskipTests
fi
mvn -B -q dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
CP="target/game-client-1.0.0.jar:$(cat target/classpath.txt)"
java -cp "target/classes:$(cat target/classpath.txt)" GameServerStub "$PORT" > target/stub.log 2>&1 &
STUB=$!
trap 'kill $STUB 2>/dev/null' EXIT
cat > target/game.jad <<JAD
MIDlet-Name: Game
MIDlet-Version: 1.0.0
MIDlet-Vendor: Game
MIDlet-1: Game,,GameMIDlet
Server-URL: ${SERVER_URL:-socket://127.0.0.1:$PORT}
JAD
java -cp "$CP" org.microemu.app.Main --appclassloader system --resizableDevice 240 320 \
    GameMIDlet --propertiesjad target/game.jad
