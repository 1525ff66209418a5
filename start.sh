#!/usr/bin/env bash
# Starts SonarQube 9.9 with the plugin and the license server stand-in; scans API_PROJECT_DIR if given.
set -euo pipefail
cd "$(dirname "$0")"
RUN=$PWD/.sonar-run
SQ=$RUN/sonarqube-9.9.0.65466
URL=http://localhost:9000

mvn -B -q package -DskipTests
if [ ! -d "$SQ" ]; then
    for artifact in org.sonarsource.sonarqube:sonar-application:9.9.0.65466:zip org.sonarsource.scanner.cli:sonar-scanner-cli:4.7.0.2747; do
        mvn -B -q dependency:copy -Dartifact=$artifact -DoutputDirectory="$RUN"
    done
    unzip -q "$RUN/sonar-application-9.9.0.65466.zip" -d "$RUN"
fi
cp target/analyzer-api-plugin-*.jar "$SQ/extensions/plugins/"

if ! curl -s $URL/api/system/status | grep -q '"UP"'; then
    nohup python3 stubs/license_server.py 9100 > "$RUN/license-server.log" 2>&1 &
    START="cd '$SQ' && nohup java -jar lib/sonar-application-9.9.0.65466.jar > logs/console.log 2>&1 &"
    if [ "$(id -u)" = 0 ]; then   # Elasticsearch refuses to run as root
        id sonarqube > /dev/null 2>&1 || useradd --system sonarqube
        chown -R sonarqube "$SQ"
        su sonarqube -s /bin/bash -c "$START"
    else
        bash -c "$START"
    fi
    until curl -s $URL/api/system/status | grep -q '"UP"'; do sleep 5; done
fi
curl -sf -u admin:admin -X POST $URL/api/settings/set -d key=analyzer.api.license.server.host -d value=http://localhost:9100
echo "SonarQube is up at $URL; logs in $SQ/logs"

if [ $# -gt 0 ]; then
    PROJECT=$(cd "$1" && pwd)
    KEY=$(basename "$PROJECT" | tr -c 'A-Za-z0-9_.:\n-' _)
    TOKEN=$(curl -sf -u admin:admin -X POST $URL/api/user_tokens/generate -d "name=$KEY-$(date +%s)" | sed 's/.*"token":"\([^"]*\)".*/\1/')
    java -jar "$RUN/sonar-scanner-cli-4.7.0.2747.jar" -Dsonar.host.url=$URL -Dsonar.login="$TOKEN" -Dsonar.projectKey="$KEY" \
        -Dsonar.projectBaseDir="$PROJECT" -Dsonar.yaml.file.suffixes=.sq-yaml -Dsonar.json.file.suffixes=.sq-json "${@:2}"
fi
