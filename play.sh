#!/usr/bin/env bash
# Starts the game in MicroEmulator's window, online: builds it, starts the stand-in of the score
# service on this machine (stubs/scoreserver), and opens the game from a JAD that points at it.
set -e
cd "$(dirname "$0")"
mvn -q package -DskipTests
port=${PORT:-8765}
java stubs/scoreserver/ScoreServer.java "$port" "Ocean Rescue" "Solar Race" &
server=$!
trap 'kill $server' EXIT
{
    sed -e '$a\' target/greenchallenge.jad
    echo "OPERATORCOMMUNITY: ${COMMUNITY:-IPC}"
    echo "UNITYENTRYPOINT: http://127.0.0.1:$port/score"
    echo "UNITYUSERID: ${USER_ID:-player-1}"
    echo "UNITYDEVICEID: 1"
} > target/online.jad
java -cp "$(cat target/host.classpath)" org.microemu.app.Main target/online.jad
