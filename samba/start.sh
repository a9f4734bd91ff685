#!/usr/bin/env bash
# Starts smbd for the network shares: bash samba/start.sh DIR [PORT] (as root; PORT 4452 when
# not given). The share is smb://127.0.0.1:PORT/videos/ over DIR/videos, open to guests, and the
# user "subloader" (password "subloader") may use it too. Prints smbd's pid: kill it to stop.
set -euo pipefail
dir=$(realpath -m "$1")
port=${2:-4452}
here=$(cd "$(dirname "$0")" && pwd)

mkdir -p "$dir"/{lock,state,cache,private,pid,ncalrpc,videos}
chmod 0777 "$dir/videos"
sed -e "s|@DIR@|$dir|g" -e "s|@PORT@|$port|g" "$here/smb.conf" > "$dir/smb.conf"
id subloader >/dev/null 2>&1 || useradd -M -s /usr/sbin/nologin subloader
printf 'subloader\nsubloader\n' | smbpasswd -c "$dir/smb.conf" -s -a subloader >/dev/null

smbd -D --configfile="$dir/smb.conf"
for _ in $(seq 100); do
  if (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null; then
    cat "$dir/pid/smbd.pid"
    exit 0
  fi
  sleep 0.1
done
echo "smbd did not start, see $dir/smbd.log" >&2
exit 1
