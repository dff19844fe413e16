#!/bin/bash
# Starts the S3 stand-in (S3Proxy over an in-memory blob store, see S3Stub.java) in the foreground.
# usage: stubs/s3/start.sh --identity KEY --credential SECRET [--bucket NAME]... [--vhost HOST]...
# Prints "HOST=PORT" per virtual host (default s3.amazonaws.com), each followed by the
# -Dzenrodor.hosts=... value that maps HOST and every bucket's own host <bucket>.HOST to that
# port, then "ready". Stop it with kill.
# Needs Maven (resolves org.gaul:s3proxy:2.6.0 with pom.xml beside this file) and a JDK 17+.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
cp_file=${TMPDIR:-/tmp}/zenrodor-s3-stub.classpath
if [ ! -s "$cp_file" ]; then
    mvn -q -B -f "$here/pom.xml" dependency:build-classpath -Dmdep.outputFile="$cp_file" >&2
fi
buckets=(); args=("$@")
for ((i = 0; i + 1 < ${#args[@]}; i++)); do
    [ "${args[i]}" = --bucket ] && buckets+=("${args[i + 1]}")
done
mapping() {
    while IFS= read -r line; do
        echo "$line"
        if [[ $line =~ ^([^=]+)=([0-9]+)$ ]]; then
            base=http://127.0.0.1:${BASH_REMATCH[2]}; hosts=${BASH_REMATCH[1]}=$base
            for bucket in "${buckets[@]}"; do hosts+=,$bucket.${BASH_REMATCH[1]}=$base; done
            echo "-Dzenrodor.hosts=$hosts"
        fi
    done
}
exec java -Dlogback.configurationFile="$here/logback.xml" -cp "$(cat "$cp_file")" "$here/S3Stub.java" "$@" > >(mapping)
