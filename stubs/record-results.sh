#!/bin/sh
# Stand-in for the site's own results store, which is not part of this project: the lobby server
# runs it on gameEnded with the results JSON on standard input, and it appends that JSON as one
# line to results.jsonl in the working directory.
results=$(cat)
printf '%s\n' "$results" >> results.jsonl
