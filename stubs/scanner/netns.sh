#!/usr/bin/env bash
# A test host for the stand-in scanner: network namespace "jalledor" joined to this host by a veth
# pair, 10.77.0.1/24 here and 10.77.0.2/24 inside (broadcast 10.77.0.255). Needs root and iproute2.
#   netns.sh up            make it (anew when it is there)
#   netns.sh run CMD...    run CMD inside, e.g. netns.sh run java stubs/scanner/ScannerStandIn.java --bind 10.77.0.2
#   netns.sh down          remove all that up made
set -eu
NS=jalledor HOST_IF=jd-host NS_IF=jd-scan

down() {
	ip netns del "$NS" 2>/dev/null || true
	ip link del "$HOST_IF" 2>/dev/null || true
}

case "${1:-}" in
up)
	down
	trap 'down; echo "netns.sh: set-up failed, removed" >&2' ERR
	ip netns add "$NS"
	ip link add "$HOST_IF" type veth peer name "$NS_IF"
	ip link set "$NS_IF" netns "$NS"
	ip addr add 10.77.0.1/24 brd + dev "$HOST_IF"
	ip link set "$HOST_IF" up
	ip -n "$NS" addr add 10.77.0.2/24 brd + dev "$NS_IF"
	ip -n "$NS" link set "$NS_IF" up
	ip -n "$NS" link set lo up
	;;
down) down ;;
run)
	shift
	exec ip netns exec "$NS" "$@"
	;;
*)
	echo "usage: $0 up|down|run CMD..." >&2
	exit 2
	;;
esac
