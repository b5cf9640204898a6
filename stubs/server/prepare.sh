#!/usr/bin/env bash
# Stand-in server, build step: makes target/stand-in/ once (again when stubs/hosts changes):
#   server.p12  the server's key and self-signed certificate for every host in stubs/hosts (password "standin")
#   trust.p12   that certificate alone: the trust store surefire passes as javax.net.ssl.trustStore
set -euo pipefail
cd "$(dirname "$0")/../.."
out=${1:-target}/stand-in
mkdir -p "$out"
if [ ! -f "$out/trust.p12" ] || [ stubs/hosts -nt "$out/trust.p12" ]; then
    rm -f "$out/server.p12" "$out/trust.p12" "$out/server.crt"
    san=$(awk '!/^#/ && NF>1 {printf "%sdns:%s", (n++ ? "," : ""), $2}' stubs/hosts),ip:127.0.0.1
    kt="${JAVA_HOME:+$JAVA_HOME/bin/}keytool"
    "$kt" -genkeypair -keystore "$out/server.p12" -storetype PKCS12 -storepass standin -alias standin \
        -keyalg EC -groupname secp256r1 -validity 3650 -dname "CN=stand-in" -ext "SAN=$san" -ext BC=ca:true >/dev/null 2>&1
    "$kt" -exportcert -rfc -keystore "$out/server.p12" -storepass standin -alias standin -file "$out/server.crt" >/dev/null 2>&1
    "$kt" -importcert -noprompt -keystore "$out/trust.p12" -storetype PKCS12 -storepass standin -alias standin \
        -file "$out/server.crt" >/dev/null 2>&1
fi
# HLS loop (HlsLoop.kt): 8 s of test picture and tone per height in 2 s MPEG-TS segments (H.264 + AAC),
# with the STREAM-INF line ffmpeg writes for it; film.mkv: the file TorBox download links serve; long.mkv:
# 200 s with English and German audio and English subtitles, what they serve under stubs.torbox.film=long.mkv.
if [ ! -f "$out/film.mkv" ]; then
    command -v ffmpeg >/dev/null || { echo "prepare.sh: ffmpeg is needed (apt-get install ffmpeg)" >&2; exit 1; }
    src=(-v error -f lavfi -i testsrc=size=640x360:rate=25 -f lavfi -i sine=frequency=440:sample_rate=48000)
    enc=(-pix_fmt yuv420p -c:v libx264 -profile:v baseline -preset ultrafast -g 50 -keyint_min 50 -sc_threshold 0 -c:a aac -b:a 48k -ac 1)
    for hb in 720:600k 360:250k; do
        h=${hb%:*}; d="$out/hls/$h"; rm -rf "$d"; mkdir -p "$d"
        ffmpeg "${src[@]}" -t 8 "${enc[@]}" -vf scale=-2:$h -b:v ${hb#*:} -f hls -hls_time 2 -hls_list_size 0 \
            -hls_segment_filename "$d/%d.ts" -master_pl_name master.m3u8 "$d/media.m3u8"
        grep '^#EXT-X-STREAM-INF' "$d/master.m3u8" > "$d/stream-inf"; rm "$d"/*.m3u8
    done
    ffmpeg "${src[@]}" -t 10 "${enc[@]}" -b:v 250k -y "$out/film.mkv"
fi
if [ ! -f "$out/long.mkv" ]; then
    printf '1\n00:00:00,000 --> 00:03:20,000\nHello from the harbour\n' > "$out/long.srt"
    ffmpeg -v error -f lavfi -i testsrc=size=160x90:rate=2 -f lavfi -i sine=frequency=440:sample_rate=8000 -i "$out/long.srt" -t 200 \
        -map 0:v -map 1:a -map 1:a -map 2:s -pix_fmt yuv420p -c:v libx264 -profile:v baseline -preset ultrafast -g 20 -c:a aac -b:a 8k \
        -ac 1 -c:s srt -metadata:s:a:0 language=eng -metadata:s:a:1 language=deu -metadata:s:s:0 language=eng -y "$out/long.mkv"
fi
