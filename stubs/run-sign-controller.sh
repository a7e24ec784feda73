#!/bin/sh
# Run step for the sign controller (com.seltanex.display.DisplayController) on a development
# machine, with the stand-ins of stubs/ in place of the sign's hardware:
#   - stubs/native/seltanex.c       JNI library (panel UARTs, RTC/MAC/IP/uptime, fsync, backlight)
#   - com.seltanex.stubs.PanelStandIn            LED panel (3.1b modules) behind "serial port" 0
#   - com.seltanex.stubs.HardwareServicesStandIn ADC 3138, switches 3139, radar 3140, watchdog 3426, EMS 3428, GPS 61441
#     (radar speeds are typed into this script's terminal, one a line)
# SIGN_PANEL_MODULES sets the panel stand-in's modules per row and rows (default "8 3", as the
# string setup written below), and SIGN_JAVA_OPTS adds options to the sign's java command.
# It prepares the files the sign reads under /etc and /var, so it must run as root (the sign also
# listens on TCPMUX port 1). Build first: mvn -B package -DskipTests
# What the panel shows is written to /tmp/seltanex-panel-0.txt after every frame.
# Log in with a client over TCPMUX (solartech1) as root / $SIGN_ROOT_PASSWORD (default changeme).
set -e
cd "$(dirname "$0")/.."
ROOT=$(pwd)
: "${JAVA_HOME:=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}"

# 1. the JNI stand-in
gcc -shared -fPIC -O2 -o stubs/native/libseltanex.so stubs/native/seltanex.c \
    -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux"

# 2. the files the sign reads
mkdir -p /etc/solartech/config /etc/solartech/long_term_storage /var/information /var/log \
         /var/radar /var/library /var/lib/seltanex-sign
# string 0: one string of 3.1b modules (type 1), 48 x 27 pixels at 0,0 (port, type, x, y, w, h; 16-bit little endian)
[ -f /etc/string_info_0.dat ] || printf '\000\001\000\000\000\000\060\000\033\000' > /etc/string_info_0.dat
# the sign's fonts and font set lists, where the controller and its information daemon read them
# (each only where absent, so the font set chosen on the sign stays)
mkdir -p /usr/share/fonts
for f in src/main/resources/fonts/*; do
    [ -f "/usr/share/fonts/${f##*/}" ] || cp "$f" /usr/share/fonts/
done
# the network login
grep -q "^root	" /etc/solartech/accounts 2>/dev/null || \
    printf 'root\t%s\tadmin\t\t\n' "${SIGN_ROOT_PASSWORD:-changeme}" >> /etc/solartech/accounts
# the sign's software version, its generated local password (32 hex digits) and its comm secret
# (the unit password, which clients use as the secret of a unit's multiplexed connection)
[ -f /etc/solartech/version ] || echo "${SIGN_SOFTWARE_VERSION:-TRAFIX-3.1.4}" > /etc/solartech/version
[ -f /etc/solartech/local_comm_password ] || \
    od -An -N16 -tx1 /dev/urandom | tr -d ' \n' > /etc/solartech/local_comm_password
[ -f /etc/solartech/comm_secret ] || printf '%s' "${SIGN_ROOT_PASSWORD:-changeme}" > /etc/solartech/comm_secret

# 3. class path
CP="$ROOT/target/classes:$(mvn -q dependency:build-classpath -Dmdep.outputFile=/dev/stdout)"

# 4. the stand-ins, then the sign (its schedulers keep their files in the working directory)
java -cp "$CP" com.seltanex.stubs.PanelStandIn 0 ${SIGN_PANEL_MODULES:-8 3} /tmp/seltanex-panel-0.txt &
exec 3<&0
java -cp "$CP" com.seltanex.stubs.HardwareServicesStandIn <&3 3<&- &
sleep 2
cd /var/lib/seltanex-sign
exec java --add-opens java.base/java.lang=ALL-UNNAMED $SIGN_JAVA_OPTS 3<&- \
     -Djava.library.path="$ROOT/stubs/native" -cp "$CP" com.seltanex.display.DisplayController
