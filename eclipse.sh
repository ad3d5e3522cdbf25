#!/usr/bin/env bash
# Starts the Eclipse IDE that the build assembled (runtime/target/plugins) with the three plug-ins,
# the CDT stand-in, the scemu stand-in library and, unless SAPPHIRE_PROGRAMMER=real, the programmer
# stand-in posing as a CP210x port.
# Usage: ./eclipse.sh [workspace folder]   (made if missing; default: ./workspace)
# Environment: SAPPHIRE_PROGRAMMER=real   use the CP210x programmer plugged into this machine
#              SCEMU_LIBRARY_PATH=<dir>   folder of the real emulator's libnative.so
#              SAPPHIRE_EXTRA_BUNDLES     more bundle jars to install (the tests use it)
set -eu
root=$(cd "$(dirname "$0")" && pwd)
workspace=$(mkdir -p "${1:-$root/workspace}" && cd "${1:-$root/workspace}" && pwd)
plugins=$root/runtime/target/plugins
config=$root/target/eclipse-configuration
[ -d "$plugins" ] || { echo "Build first: mvn -B install -DskipTests" >&2; exit 2; }
case $(uname -m) in aarch64) other=x86_64 ;; *) other=aarch64 ;; esac

bundles=""
for jar in "$plugins"/*.jar "$root"/runtime/target/runtime-*.jar "$root"/stubs/cdt/target/*.jar \
		"$root"/003_ui/target/*.jar "$root"/002_customemulatoradapter/target/*.jar "$root"/001_sapphire/target/*.jar \
		${SAPPHIRE_EXTRA_BUNDLES:-}; do
	case $(basename "$jar") in
		org.eclipse.osgi-*|org.eclipse.equinox.launcher-*|*.$other-*) continue ;;
		org.apache.felix.scr-*|org.eclipse.equinox.common-*|org.eclipse.equinox.event-*) start=@2:start ;;
		org.eclipse.core.runtime-*) start=@start ;;
		*) start="" ;;
	esac
	bundles="$bundles${bundles:+,}reference:file:$jar$start"
done
mkdir -p "$config"
cat > "$config/config.ini" <<INI
osgi.framework=file:$(ls "$plugins"/org.eclipse.osgi-*.jar)
osgi.bundles=$bundles
osgi.bundles.defaultStartLevel=4
eclipse.application=org.eclipse.ui.ide.workbench
INI

command=(java -Djava.library.path="${SCEMU_LIBRARY_PATH:-$root/stubs/scemu/target}"
	-jar "$(ls "$plugins"/org.eclipse.equinox.launcher-*.jar)"
	-configuration "$config" -data "$workspace" -clean -consoleLog)
if [ "${SAPPHIRE_PROGRAMMER:-}" = real ]; then
	exec "${command[@]}"
fi
exec "$root/stubs/programmer/with-programmer.sh" "${command[@]}"
