#!/usr/bin/env bash
# Builds the JNI stand-ins of stubs/native into the folder given: build.sh <out-dir>
set -euo pipefail
mkdir -p "$1"
