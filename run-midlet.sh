#!/bin/sh
# Builds the classes and starts the MIDlet com.qualatec.j2me.Main in MicroEmulator (org.microemu.app.Main),
# JSR-75 FileConnection switched on. MicroEmulator's home (its config, the RMS of the MIDlet and the JSR-75
# root "root1/", i.e. file:///root1/...) is the folder run/home of the work tree.
# With no X display, it runs under xvfb-run (apt-get install xvfb xauth).
# --quit: the emulator exits when the MIDlet ends. Extra arguments go to MicroEmulator (e.g. --device). Start the app server stand-in first (README).
set -e
cd "$(dirname "$0")"
BUILD_DIR="${BUILD_DIR:-$PWD/target}"   # another build folder: BUILD_DIR=/tmp/x ./run-midlet.sh
mvn -B -q -DskipTests -Dbuild.dir="$BUILD_DIR" compile dependency:build-classpath -Dmdep.outputFile="$BUILD_DIR/classpath.txt"
HOME_DIR="$PWD/run/home"
mkdir -p "$HOME_DIR/.microemulator/filesystem/root1"
# Reflection stays native: a generated accessor class (after 15 calls of one constructor) cannot be
# loaded by MicroEmulator's MIDlet class loader.
CMD="java -Dsun.reflect.inflationThreshold=2147483647 -Duser.home=$HOME_DIR -cp $BUILD_DIR/classes:$(cat "$BUILD_DIR/classpath.txt") org.microemu.app.Main \
  --impl org.microemu.cldc.file.FileSystem --quit $* com.qualatec.j2me.Main"
if [ -z "$DISPLAY" ]; then
  exec xvfb-run -a -s "-screen 0 800x600x24" $CMD
else
  exec $CMD
fi
