#!/usr/bin/env bash
# Builds the plug-in and runs its tests against the Cognito stand-in, which it starts and stops.
set -e
cd "$(dirname "$0")"
export COGNITO_PORT=${COGNITO_PORT:-9229} COGNITO_ENDPOINT=http://127.0.0.1:${COGNITO_PORT:-9229}
mkdir -p target
stubs/cognito/start.sh > target/cognito.log 2>&1 &
trap 'kill $!' EXIT
until (exec 3<>/dev/tcp/127.0.0.1/$COGNITO_PORT) 2>/dev/null; do kill -0 $! || exit 1; sleep 1; done
mvn -B verify
