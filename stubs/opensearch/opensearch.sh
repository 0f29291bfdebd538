#!/usr/bin/env bash
# Stand-in for the search engine host: starts/stops a real single-node OpenSearch 2.19 in its own JVM
# (embedded runner from Maven Central, see pom.xml next to this file), serving http://127.0.0.1:9200.
# Usage: stubs/opensearch/opensearch.sh start|stop   (work dir: $OPENSEARCH_HOME, default /tmp/opensearch-standin)
set -euo pipefail
HERE="$(cd "$(dirname "$0")" && pwd)"
WORK="${OPENSEARCH_HOME:-/tmp/opensearch-standin}"
URL=http://127.0.0.1:9200

up() { curl -s -o /dev/null "$URL"; }

case "${1:-}" in
  start)
    if up; then echo "OpenSearch already answers on $URL; not starting another"; exit 0; fi
    mkdir -p "$WORK"
    if [ ! -s "$WORK/classpath.txt" ]; then
      mvn -q -B -f "$HERE/pom.xml" dependency:build-classpath -Dmdep.outputFile="$WORK/classpath.txt"
    fi
    rm -rf "$WORK/data"
    # -baseHttpPort 9199: the runner gives node 1 the port base + 1, i.e. 9200.
    nohup java -Xms512m -Xmx1g -cp "$(cat "$WORK/classpath.txt")" org.codelibs.opensearch.runner.OpenSearchRunner \
      -basePath "$WORK/data" -numOfNode 1 -baseHttpPort 9199 > "$WORK/opensearch.log" 2>&1 &
    echo $! > "$WORK/opensearch.pid"
    for _ in $(seq 180); do
      if up; then echo "OpenSearch started on $URL (pid $(cat "$WORK/opensearch.pid"))"; exit 0; fi
      kill -0 "$(cat "$WORK/opensearch.pid")" 2>/dev/null || break
      sleep 1
    done
    echo "OpenSearch did not answer on $URL; log tail:" >&2
    tail -n 50 "$WORK/opensearch.log" >&2
    exit 1
    ;;
  stop)
    if [ -f "$WORK/opensearch.pid" ]; then
      pid="$(cat "$WORK/opensearch.pid")"
      kill "$pid" 2>/dev/null || true
      for _ in $(seq 30); do kill -0 "$pid" 2>/dev/null || break; sleep 1; done
      rm -f "$WORK/opensearch.pid"
      echo "OpenSearch (pid $pid) stopped"
    fi
    ;;
  *) echo "usage: $0 start|stop" >&2; exit 2 ;;
esac
