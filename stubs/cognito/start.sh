#!/usr/bin/env bash
# Starts the Cognito stand-in (cognito-local) on 127.0.0.1:${COGNITO_PORT:-9229}, on a fresh working copy
# of db/: pool local_migration, app client keycloak, users alice, bob and carol @example.com.
set -e
cd "$(dirname "$0")"
[ -d node_modules ] || npm ci --no-audit --no-fund
rm -rf work && mkdir -p work/.cognito && cp -r db work/.cognito/
cd work && HOST=127.0.0.1 PORT="${COGNITO_PORT:-9229}" exec node ../node_modules/cognito-local/lib/bin/start.js
