#!/usr/bin/env bash
# Builds a game and opens its MIDlet jar in MicroEmulator's window: ./run.sh 010_PyramidQuest
# The emulator lists the jar's MIDlet; select it to start. The device comes from the module's
# pom property phone.args (the screen size the game lays out for).
set -e
cd "$(dirname "$0")"
game=${1:?usage: ./run.sh NNN_Folder}
mvn -q install -DskipTests -pl "$game" -am
mvn -q dependency:build-classpath -pl test -Dmdep.outputFile=target/phone.classpath
args=$(sed -n 's:.*<phone.args>\(.*\)</phone.args>.*:\1:p' "$game/pom.xml")
export ALSA_CONFIG_PATH=/usr/share/alsa/alsa.conf:$PWD/stubs/asound.conf
exec java -cp "$(cat test/target/phone.classpath):stubs/target/stubs-1.0.jar" org.microemu.app.Main \
  $args --appclassloader relaxed "$(ls "$game"/target/*.jar | head -1)"
