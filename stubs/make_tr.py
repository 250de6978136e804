#!/usr/bin/env python3
# Stand-in for the outside slab transport code that writes TR response files
# (read by Neptune.TR.TR and RunTR). It writes a small made-up file in the same
# big-endian layout: 2 neutron + 1 photon groups, 4 directions (2 reflected,
# 2 transmitted), slab thickness in cm given on the command line (default 10).
# Usage: python3 stubs/make_tr.py [out.tr] [thickness]
import struct, sys
I = lambda v: struct.pack(">i", v)
F = lambda v: struct.pack(">f", v)
name = sys.argv[1] if len(sys.argv) > 1 else "slab.tr"
thick = float(sys.argv[2]) if len(sys.argv) > 2 else 10.
t = "2024-01-01"
b = I(len(t)) + t.encode("utf-16-be")
b += I(2) + F(14) + F(1) + F(1e-8) + I(1) + F(10) + F(.01) + F(1) * 3     # groups, detector
b += F(2) + F(3) + F(1.5) + F(thick)                                       # mfp, thickness
mu = (-.75, -.25, .25, .75)
b += I(4) + b"".join(map(F, mu)) + F(.25) * 4 + I(2) + F(0) + F(10)
b += I(2) + I(0)                                                           # first positive direction, high group
for g in range(3):
    for d in (2, 3):
        b += I(g) + I(d) + I(g)
        for gp in range(g, 3):
            b += b"".join(F(.05 if m < 0 else .1) for m in mu)
open(name, "wb").write(b)
