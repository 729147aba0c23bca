#!/usr/bin/env bash
# Starts Keycloak 21.1.2 on http://127.0.0.1:8080 (admin/admin) with the plug-in in its providers/,
# and the Cognito stand-in on 127.0.0.1:9229; Ctrl-C stops both.
set -e
cd "$(dirname "$0")"
mvn -B -q package -DskipTests
kc=target/keycloak-21.1.2
if [ ! -d $kc ]; then
    mvn -B -q dependency:copy -Dartifact=org.keycloak:keycloak-quarkus-dist:21.1.2:zip -DoutputDirectory=target
    unzip -q target/keycloak-quarkus-dist-21.1.2.zip -d target
fi
cp target/providers/*.jar $kc/providers/
stubs/cognito/start.sh > target/cognito.log 2>&1 &
trap 'kill $!' EXIT
echo "cognito-migration settings: region us-east-1, userPoolId local_migration, clientId keycloak, endpoint http://127.0.0.1:9229"
export AWS_ACCESS_KEY_ID=local AWS_SECRET_ACCESS_KEY=local AWS_JAVA_V1_DISABLE_DEPRECATION_ANNOUNCEMENT=true
KEYCLOAK_ADMIN=admin KEYCLOAK_ADMIN_PASSWORD=admin $kc/bin/kc.sh start-dev --http-port 8080
