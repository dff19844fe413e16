#!/bin/bash
# Starts the WebDAV stand-in (apache2 + mod_dav, see webdav.conf) on 127.0.0.1 in the background.
# usage: stubs/webdav/start.sh [PORT [TLS_PORT]]   (0 or nothing: a free port is chosen)
# Users: WEBDAV_USERS="name:password ..." (default "tester:secret"), for Basic and Digest alike;
# each gets a folder /dav/<name>/.
# Prints the lines  dir=<ServerRoot>  port=<http port>  tls_port=<https port>  pid=<pid>.
# Stop it with: kill $(cat <dir>/apache2.pid)   (apache2 -k stop needs the same environment)
# Needs Debian's apache2, apache2-utils (htpasswd, htdigest) and openssl.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
free_port() { python3 -c 'import socket; s=socket.socket(); s.bind(("127.0.0.1",0)); print(s.getsockname()[1])'; }
port=${1:-0}; tls_port=${2:-0}
[ "$port" = 0 ] && port=$(free_port)
[ "$tls_port" = 0 ] && tls_port=$(free_port)
dir=$(mktemp -d /tmp/webdav-stub.XXXXXX)
chmod 755 "$dir"
mkdir -p "$dir/data" "$dir/lock" "$dir/logs"
: > "$dir/users.basic"; : > "$dir/users.digest"
for pair in ${WEBDAV_USERS:-tester:secret}; do
    name=${pair%%:*}; password=${pair#*:}
    htpasswd -b "$dir/users.basic" "$name" "$password" 2>/dev/null
    mkdir -p "$dir/data/$name"  # a home folder, for the providers whose address ends in the user name
    # htdigest reads the password twice from the terminal: write its line directly instead
    printf '%s:webdav:%s\n' "$name" "$(printf '%s:webdav:%s' "$name" "$password" | md5sum | cut -d' ' -f1)" >> "$dir/users.digest"
done
openssl req -x509 -newkey rsa:2048 -nodes -days 2 -subj "/CN=127.0.0.1" \
    -addext "subjectAltName=IP:127.0.0.1,DNS:localhost" \
    -keyout "$dir/server.key" -out "$dir/server.crt" 2>/dev/null
if [ "$(id -u)" = 0 ]; then
    user=www-data; group=www-data
    chown -R "$user:$group" "$dir/data" "$dir/lock"
else
    user=$(id -un); group=$(id -gn)
fi
export WEBDAV_DIR=$dir WEBDAV_PORT=$port WEBDAV_TLS_PORT=$tls_port WEBDAV_USER=$user WEBDAV_GROUP=$group
/usr/sbin/apache2 -f "$here/webdav.conf" -k start
for i in $(seq 1 100); do
    [ -s "$dir/apache2.pid" ] && (exec 3<>/dev/tcp/127.0.0.1/$port) 2>/dev/null && break
    sleep 0.1
done
echo "dir=$dir"
echo "port=$port"
echo "tls_port=$tls_port"
echo "pid=$(cat "$dir/apache2.pid")"
