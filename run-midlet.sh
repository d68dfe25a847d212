#!/bin/sh
# Builds the classes and starts the MIDlet com.qualatec.j2me.Main in MicroEmulator (org.microemu.app.Main),
# JSR-75 FileConnection switched on. MicroEmulator's home (its config, the RMS of the MIDlet and the JSR-75
# root "root1/", i.e. file:///root1/...) is the folder run/home of the work tree.
# With no X display, it runs under xvfb-run (apt-get install xvfb xauth).
# Extra arguments go to MicroEmulator (e.g. --device, --quit). Start the app server stand-in first (README).
set -e
cd "$(dirname "$0")"
mvn -B -q -DskipTests compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
HOME_DIR="$PWD/run/home"
mkdir -p "$HOME_DIR/.microemulator/filesystem/root1"
CMD="java -Duser.home=$HOME_DIR -cp target/classes:$(cat target/classpath.txt) org.microemu.app.Main \
  --impl org.microemu.cldc.file.FileSystem $* com.qualatec.j2me.Main"
if [ -z "$DISPLAY" ]; then
  exec xvfb-run -a -s "-screen 0 800x600x24" $CMD
else
  exec $CMD
fi
