#!/usr/bin/env bash
# Starts the map viewer in MicroEmulator, in a window (under Xvfb when there is no display),
# with the stand-ins of stubs/ on this machine.
cd "$(dirname "$0")" || exit 1
if [ -z "$DISPLAY" ]; then
  exec xvfb-run -a -s "-screen 0 1024x768x24" "$0" "$@"
fi
mvn -q -B package -DskipTests || exit 1
CP="$(cat target/classpath.txt):target/mapviewer-1.0.0-stubs.jar"
exec java -cp "$CP" -Dmicroedition.location.version=1.0 \
  org.microemu.app.Main --device org/microemu/device/large/device.xml \
  --appclasspath target/mapviewer-1.0.0.jar --propertiesjad target/mapviewer-1.0.0.jad unnamed.MapMidlet
