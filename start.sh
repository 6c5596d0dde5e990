#!/usr/bin/env bash
# Starts the map viewer in MicroEmulator, in a window (under Xvfb when there is no display),
# with the stand-ins of stubs/ on this machine: the web stand-in (also the HTTP proxy) on port
# 18080, APRS-IS on 14580, Navizon on 6284 and the Bluetooth GPS device (emulator registry 8090).
cd "$(dirname "$0")" || exit 1
if [ -z "$DISPLAY" ]; then
  exec xvfb-run -a -s "-screen 0 1024x768x24" "$0" "$@"
fi
mvn -q -B package -DskipTests || exit 1
CP="$(cat target/classpath.txt):target/mapviewer-1.0.0-stubs.jar"
java -cp "$CP" stubs.WebStandIn 18080 stubs/web user secret &
PIDS=$!
java -cp "$CP" stubs.AprsStandIn 14580 &
PIDS="$PIDS $!"
java -cp "$CP" stubs.NmeaStandIn 6284 stubs/track.nmea &
PIDS="$PIDS $!"
java -cp "$CP" stubs.BluetoothGpsStandIn 8090 stubs/track.nmea &
PIDS="$PIDS $!"
trap 'kill $PIDS 2>/dev/null' EXIT
sleep 2
java -cp "$CP" -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=18080 \
  -Dmicroedition.location.version=1.0 -Dlocation.track=stubs/track.nmea \
  -Dbluecove.stack=emulator -Dbluecove.emu.rmiRegistryPort=8090 \
  org.microemu.app.Main --device org/microemu/device/large/device.xml \
  --appclasspath target/mapviewer-1.0.0.jar --propertiesjad target/mapviewer-1.0.0.jad unnamed.MapMidlet
