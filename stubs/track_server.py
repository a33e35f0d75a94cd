#!/usr/bin/env python3
"""Stand-in for the app's track host, an outside server: serves the two placeholder tracks in
stubs/tracks (first.wav and second.wav, spoken with espeak-ng and made with sox on this machine)
on localhost:8080, at the URLs of the app's playlist_files array."""
import functools
import http.server
import os

tracks = os.path.join(os.path.dirname(os.path.abspath(__file__)), "tracks")
handler = functools.partial(http.server.SimpleHTTPRequestHandler, directory=tracks)
http.server.ThreadingHTTPServer(("localhost", 8080), handler).serve_forever()
