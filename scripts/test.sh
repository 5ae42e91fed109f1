#!/usr/bin/env bash
# Builds the program and runs its tests on a fresh database; the tests start the stand-in sites.
set -euo pipefail
cd "$(dirname "$0")/.."
scripts/db.sh --fresh
mvn -B test
