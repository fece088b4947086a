#!/usr/bin/env bash
# Stand-in for the sound card: a PulseAudio daemon with two null sinks. "speakers" is the default
# sink (what the client plays); the monitor of "mic" is the default source (what the client
# records). ALSA's default device, the one Java lists, reaches it through libasound2-plugins.
# Feed the microphone:  paplay -d mic some.wav
# Record the speakers:  parecord -d speakers.monitor out.wav
# Starts the daemon only when it is not already running.
set -eu
pactl info >/dev/null 2>&1 && exit 0
pulseaudio --daemonize=yes --exit-idle-time=-1 --disallow-exit -n \
  -L "module-null-sink sink_name=speakers" -L "module-null-sink sink_name=mic" \
  -L "module-native-protocol-unix" 2>/dev/null
for _ in $(seq 50); do pactl info >/dev/null 2>&1 && break; sleep 0.1; done
pactl set-default-sink speakers
pactl set-default-source mic.monitor
