#!/usr/bin/env bash
# Starts the backend stand-in on the loopback interface: stubs/backend/run.sh [port] [data file]
set -euo pipefail
cd "$(dirname "$0")/../.."
out=target/backend-stand-in
mvn -B -q dependency:copy -Dartifact=com.google.code.gson:gson:2.10.1 -DoutputDirectory=$out/lib
mkdir -p $out/classes
javac -nowarn -d $out/classes -cp "$out/lib/*" $(find stubs/backend/src -name '*.java')
exec java -cp "$out/classes:$out/lib/*" stubs.backend.BackendServer "${1:-8443}" "${2:-stubs/backend/merchants.json}"
