#!/usr/bin/env bash
# Starts the product with the workspace folder given as first argument, under Xvfb unless DISPLAY is set.
# Further arguments are passed to the JVM (for instance -Dgama.ui.navigator.repositories=...).
# The product asks for a restart (after an installation) by exiting with code 23 or 24: it is then started again.
set -u
ROOT=$(cd "$(dirname "$0")" && pwd)
WORKSPACE=${1:?usage: start.sh <workspace folder> [JVM options]}
if [ -z "${DISPLAY:-}" ]; then
	exec xvfb-run -a -s "-screen 0 1280x1024x24" "$0" "$@"
fi
shift
mkdir -p "$WORKSPACE"
WORKSPACE=$(cd "$WORKSPACE" && pwd)
ARCH=$(uname -m)
[ "$ARCH" = arm64 ] && ARCH=aarch64
PRODUCT=$ROOT/gama.ui.navigator.product/target/products/gama.ui.navigator.product/linux/gtk/$ARCH
JAVA=${JAVA_HOME:-$(ls -d /usr/lib/jvm/temurin-25-jdk-* | head -1)}/bin/java
while :; do
	"$JAVA" -Xmx2g "-Dgama.ui.navigator.repositories=file:$ROOT/stubs/update-site/target/repository/" "$@" \
		-jar "$PRODUCT"/plugins/org.eclipse.equinox.launcher_*.jar -data "$WORKSPACE"
	code=$?
	[ "$code" -eq 23 ] || [ "$code" -eq 24 ] || exit "$code"
done
