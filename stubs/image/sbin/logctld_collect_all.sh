#!/bin/sh
# Stand-in: collects the device's logs into /media/internal/logs/NAME.ssl.tar (run from the device root).
mkdir -p media/internal/logs && tar -cf "media/internal/logs/$1.ssl.tar" var/log
