#!/bin/bash
# Stand-in for the CP210x programmer and the MCS-51 board behind it, not the device.
#
# with-programmer.sh COMMAND [ARGS...]
#
# Runs COMMAND where jSerialComm lists a "CP2102 USB to UART Bridge Controller" port that the
# programmer stand-in (target/programmer-standin.jar) serves:
#  - socat makes a pseudo-terminal and connects its master side to the stand-in's stdin/stdout;
#    a child process keeps the slave side open, so the host can close and re-open the port any
#    number of times while the stand-in keeps running, with its state;
#  - a fake sysfs tty folder (links to the real /sys/class/tty entries plus a ttyUSBn entry whose
#    DEVNAME is the pty, with a USB device folder around it) is bind-mounted over /sys/class/tty
#    in a private mount namespace, and COMMAND runs in there.
# Exits with COMMAND's exit code. Needs root, java, socat and util-linux (unshare, mount).
# The stand-in logs to target/programmer.log, or appends to $PROGRAMMER_LOG if set.

set -u

here=$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)
jar=$here/target/programmer-standin.jar

fail() {
	echo "with-programmer.sh: $*" >&2
	exit 2
}

[ $# -gt 0 ] || fail "usage: with-programmer.sh COMMAND [ARGS...]"
[ -f "$jar" ] || fail "$jar is missing; build it: mvn -q -f stubs/programmer/pom.xml package"
command -v socat >/dev/null || fail "socat is missing (apt-get install socat)"
command -v java >/dev/null || fail "java is missing"
command -v unshare >/dev/null || fail "unshare is missing (util-linux)"
[ "$(id -u)" = 0 ] || fail "must run as root (mount namespace and bind mount)"

if [ -n "${PROGRAMMER_LOG:-}" ]; then
	log=$PROGRAMMER_LOG
else
	log=$here/target/programmer.log
	: > "$log"
fi

work=$(mktemp -d "${TMPDIR:-/tmp}/programmer.XXXXXX") || fail "cannot make a temp folder"
chmod 755 "$work"
socat_pid=
holder_pid=

cleanup() {
	[ -n "$holder_pid" ] && kill "$holder_pid" 2>/dev/null
	if [ -n "$socat_pid" ]; then
		kill "$socat_pid" 2>/dev/null
		wait "$socat_pid" 2>/dev/null
	fi
	rm -rf "$work"
}
trap cleanup EXIT
trap 'exit 130' INT
trap 'exit 143' TERM

# The stand-in, started by socat on the master side of the pty.
export PROGRAMMER_JAR=$jar PROGRAMMER_LOG_FILE=$log
cat > "$work/device" <<'EOF'
#!/bin/sh
exec java -jar "$PROGRAMMER_JAR" 2>>"$PROGRAMMER_LOG_FILE"
EOF
chmod +x "$work/device"

socat "pty,rawer,echo=0,wait-slave,link=$work/pty" "EXEC:$work/device" &
socat_pid=$!

for _ in $(seq 100); do
	[ -L "$work/pty" ] && break
	kill -0 "$socat_pid" 2>/dev/null || fail "socat stopped"
	sleep 0.05
done
[ -L "$work/pty" ] || fail "socat made no pty"
pts=$(readlink -f "$work/pty")

# The holder: a child process (so the pty never becomes this script's controlling terminal) that
# opens the slave side (which lets socat start the stand-in), asks for the version to learn when
# the stand-in is up (the host gives it well under a second), then sleeps holding the slave open,
# so the master never sees the host's closes.
sh -c 'printf "\161" >&3 && head -c 7 <&3 > "$1" && exec sleep infinity' sh "$work/version" 3<>"$pts" &
holder_pid=$!
for _ in $(seq 600); do
	[ -s "$work/version" ] && [ "$(wc -c < "$work/version")" -ge 7 ] && break
	kill -0 "$holder_pid" 2>/dev/null || fail "the holder of $pts stopped"
	sleep 0.05
done
[ -s "$work/version" ] && [ "$(wc -c < "$work/version")" -ge 7 ] \
	|| fail "the stand-in does not answer (see $log)"

# The fake sysfs tty folder.
tree=$work/tty
mkdir "$tree"
for entry in /sys/class/tty/*; do
	ln -s "$(readlink -f "$entry")" "$tree/${entry##*/}"
done
n=0
while [ -e "/sys/class/tty/ttyUSB$n" ]; do n=$((n + 1)); done
name=ttyUSB$n
read -r major minor < <(stat -L -c '%t %T' "$pts")
major=$((16#$major))
minor=$((16#$minor))

usb=$work/usb/1-1                 # the USB device
port=$usb/1-1:1.0/$name           # interface 1-1:1.0, its usb-serial port
mkdir -p "$port" "$work/bus/usb-serial" "$work/drivers/cp210x" "$tree/$name"
echo "CP2102 USB to UART Bridge Controller" > "$usb/product"
echo "Silicon Labs" > "$usb/manufacturer"
echo 10c4 > "$usb/idVendor"
echo ea60 > "$usb/idProduct"
echo 0001 > "$usb/serial"
echo 1 > "$usb/busnum"
echo 2 > "$usb/devnum"
echo 1 > "$usb/devpath"
echo "CP2102 USB to UART Bridge Controller" > "$usb/1-1:1.0/interface"
echo 00 > "$usb/1-1:1.0/bInterfaceNumber"
ln -s "$work/bus/usb-serial" "$port/subsystem"
ln -s "$work/drivers/cp210x" "$port/driver"
echo "$major:$minor" > "$tree/$name/dev"
printf 'MAJOR=%s\nMINOR=%s\nDEVNAME=%s\n' "$major" "$minor" "${pts#/dev/}" > "$tree/$name/uevent"
ln -s "$port" "$tree/$name/device"

echo "with-programmer.sh: programmer stand-in on $pts (as $name), log: $log" >&2

unshare -m --propagation private -- /bin/sh -c 'mount --bind "$1" /sys/class/tty && shift && exec "$@"' sh "$tree" "$@"
exit $?
