#!/usr/bin/env python3
"""Packs the levels into src/main/resources/m (read by Townsmen3.loadMap and loadGame).

Input: tools/data/levels.txt (its header explains the format); message ids must have a text in
tools/data/level_texts.txt.

Output layout (big-endian): s16 count, s16 size[count], then the records. A record is the script
as readLayers/readOps read it, u8 width, u8 height, then the cells row by row as loadCells reads
them with home=true.

Usage: python3 tools/pack_levels.py   (from any directory)
"""
import os
import struct
import sys

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
DATA = os.path.join(ROOT, "tools", "data")
INPUT = os.path.join(DATA, "levels.txt")
TEXTS = os.path.join(DATA, "level_texts.txt")
OUTPUT = os.path.join(ROOT, "src", "main", "resources", "m")
LEVELS = 17
TEXT_IDS = range(205, 269)
RESOURCES = ["wood", "stone", "fish", "meat", "bread", "grain", "flax", "honey", "planks",
             "gold", "cloth", "beer", "tools", "mead"]
BUILDINGS = {"lodge": 6, "hut": 7, "bakehouse": 8, "workshop": 9, "post": 10, "camp": 11,
             "guild": 12, "hall": 13, "caravan": 14, "farm": 15}
LIMIT_TYPES = [6, 7, 8, 9, 10, 13, 14, 15]
COUNTERS = ["day", "tax", "closed", "departed", "trades", "counter", "lowtax", "lowtaxtrades",
            "normaltrades", "marked"]
OPERATORS = {">": 0, "<": 1, "=": 2}
MODES = {"set": 0, "add": 1, "sub": 2}
SWITCHES = {"bankruptcy": (0, 0), "rules": (1, 0), "primary": (2, 1), "secondary": (3, 1),
            "hints": (4, 0)}
STOCKED = (6, 7, 8, 9, 10, 15)


class Fault(Exception):
    pass


def s8(v):
    if not -128 <= v <= 127:
        raise Fault("%d does not fit a signed byte" % v)
    return struct.pack(">b", v)


def s16(v):
    if not -32768 <= v <= 32767:
        raise Fault("%d does not fit a short" % v)
    return struct.pack(">h", v)


def nibble(v):
    """An op argument held in bits 3-6 of the op byte."""
    if not 0 <= v <= 15:
        raise Fault("%d does not fit 0..15" % v)
    return v << 3


def condition(text):
    """Returns (list 0..2, bytes) of one condition "subject operator value"."""
    words = text.split()
    if len(words) != 3 or words[1] not in OPERATORS:
        raise Fault("condition %r: expected subject >|<|= value" % text)
    subject, op, value = words[0], OPERATORS[words[1]], int(words[2])
    if subject in RESOURCES:
        res = RESOURCES.index(subject)
        return 0, bytes([res | op << 4]) + (s16(value) if res == 9 else s8(value))
    name, _, level = subject.partition("@")
    if name in BUILDINGS:
        sel = int(level) + 1 if level else 0
        if not 0 <= value <= 63 or not 0 <= sel <= 3 or BUILDINGS[name] in (11, 12, 13):
            raise Fault("condition %r out of range" % text)
        return 1, bytes([BUILDINGS[name] - 6 | op << 4, value | sel << 6])
    if subject in COUNTERS:
        ctr = COUNTERS.index(subject)
        return 2, bytes([ctr | op << 4]) + (s16(value) if ctr == 0 else s8(value))
    raise Fault("unknown subject %r" % subject)


def operation(text, level):
    """Returns the bytes of one op; level supplies the limits of op "limits"."""
    words = text.split()
    name, args = words[0], words[1:]
    if name == "sound":
        return bytes([0 | nibble(int(args[0]))])
    if name == "message":
        if len(args) not in (1, 3) or len(args) == 3 and args[1] != "by":
            raise Fault("expected: message ID [by SPEAKER]")
        speaker = int(args[2]) if len(args) == 3 else 0
        text_id = int(args[0])
        if speaker != 15:
            level["recorded"] += 1
        level["messages"].append(text_id)
        return bytes([1 | nibble(speaker)]) + s16(text_id)
    if name == "counter":
        return bytes([2 | MODES[args[0]] << 3]) + s8(int(args[1]))
    if name == "goods":
        amounts = [-1] * 14
        for item in args[1:]:
            key, _, value = item.partition("=")
            amounts[RESOURCES.index(key)] = int(value)
        rest = amounts[:9] + amounts[10:]
        return bytes([3 | MODES[args[0]] << 3]) + s16(amounts[9]) + b"".join(map(s8, rest))
    if name == "limits":
        fields = [v for t in LIMIT_TYPES for v in level["limits"][t]]
        out = bytearray(4)  # 2-bit fields, value+1: lodge, hut, ... post, hall, caravan, farm
        for k, v in enumerate(fields):
            if not -1 <= v <= 2:
                raise Fault("limit %d out of -1..2" % v)
            out[k // 4] |= (v + 1) << (k % 4 * 2)
        return bytes([4]) + bytes(out)
    if name == "switch":
        which, on_value = SWITCHES[args[0]]
        value = on_value if args[1] == "on" else 1 - on_value
        return bytes([5 | which << 3 | value << 7])
    if name == "tax":
        tax = int(args[0])
        if tax % 5 or not 0 <= tax <= 75:
            raise Fault("tax %d: must be 0..75 in steps of 5" % tax)
        return bytes([6 | nibble(tax // 5)])
    if name == "event":
        return bytes([7 | nibble(int(args[0]))]) + s8(int(args[1]))
    raise Fault("unknown op %r" % text)


def layer(line, level):
    """Parses "if CONDITIONS do OPS" into [conditions of lists 0..2, op bytes]."""
    conds, sep, ops = (line + " ").partition(" do ")
    if not conds.startswith("if ") or not sep:
        raise Fault("expected: if CONDITIONS do OPS")
    conds = conds[3:]
    lists = [[], [], []]
    for text in conds.split(","):
        kind, data = condition(text)
        lists[kind].append(data)
    return [lists, [operation(op, level) for op in ops.split(",") if op.strip()]]


def encode_layer(entry):
    if entry is None:
        return s8(-1)
    lists, ops = entry
    out = bytearray()
    for items in lists:
        out += s8(len(items)) + b"".join(items)
    return bytes(out + s8(len(ops)) + b"".join(ops))


def cell(char, tiles):
    if char not in tiles:
        raise Fault("map character %r has no tile line" % char)
    kind, yields = tiles[char]
    out = bytearray([0, kind])
    if kind >= 6:
        out.append(0)
    if kind in (1, 3, 4, 5):
        if len(yields) != (1 if kind in (1, 3) else 3):
            raise Fault("tile %r: type %d needs %s yields" % (char, kind, "1" if kind < 4 else "3"))
        out += b"".join(map(s16, yields))
    elif kind in STOCKED:
        out += b"\0\0"
    elif kind not in (0, 2, 11, 12, 14):
        raise Fault("tile %r: type %d" % (char, kind))
    return bytes(out)


def hall(level):
    """Town hall cell: level 0, no recipe, its stock and gold."""
    masks = [0, 0]
    amounts = b""
    for res, amount in enumerate(level["goods"]):
        if amount:
            if res == 9 or not 0 < amount <= 127:
                raise Fault("goods: %s=%d" % (RESOURCES[res], amount))
            masks[res // 8] |= 1 << res % 8
            amounts += s8(amount)
    return bytes([0, 13, 0] + masks) + amounts + struct.pack(">i", level["gold"])


def record(level, tiles):
    rows = level["map"]
    width, height = len(rows[0]), len(rows)
    if any(len(row) != width for row in rows) or not (5 <= width <= 127 and 19 <= height <= 127):
        raise Fault("map must be rectangular, 5..127 columns and 19..127 rows")
    if sum(row.count("H") for row in rows) != 1:
        raise Fault("map needs exactly one H (town hall)")
    if not level["goal"] or not level["goal"][1] or not level["end"] or not level["steps"]:
        raise Fault("needs start, goal (with ops) and end")
    if level["recorded"] > 8:
        raise Fault("%d recorded messages; at most 8" % level["recorded"])
    layers = [level["goal"], level["goal-alt"], level["end"], level["end-alt"]]
    for step, alt in level["steps"]:
        layers += [step, alt]
    script = bytes([len(layers)]) + b"".join(encode_layer(e) for e in layers)
    cells = b"".join(hall(level) if c == "H" else cell(c, tiles) for row in rows for c in row)
    data = script + bytes([width, height]) + cells
    if len(data) > 32767:
        raise Fault("record is %d bytes" % len(data))
    return data


def read_text_ids():
    ids = set()
    with open(TEXTS, encoding="utf-8") as f:
        for line in f:
            key, sep, text = line.rstrip("\r\n").partition("\t")
            if sep and key.isdigit() and text.strip():
                ids.add(int(key))
    return ids


def parse(path):
    tiles, levels, level = {}, [], None
    with open(path, encoding="utf-8") as f:
        for number, line in enumerate(f, 1):
            line = line.split("#", 1)[0].rstrip()
            try:
                if not line.strip():
                    continue
                if line.startswith("|"):
                    level["map"].append(line[1:])
                    continue
                key, _, rest = line.strip().partition(" ")
                if key == "tile":
                    words = rest.split()
                    tiles[words[0]] = (int(words[1]), [int(w) for w in words[2:]])
                elif key == "level":
                    if int(rest) != len(levels):
                        raise Fault("levels must come in order 0..%d" % (LEVELS - 1))
                    level = {"map": [], "goods": [0] * 14, "gold": 0, "limits": {}, "tax": 50,
                             "steps": [], "goal": None, "goal-alt": None, "end": None,
                             "end-alt": None, "recorded": 0, "messages": [], "line": number}
                    levels.append(level)
                elif key == "goods":
                    for item in rest.split():
                        name, _, value = item.partition("=")
                        level["goods"][RESOURCES.index(name)] = int(value)
                elif key in ("gold", "tax"):
                    level[key] = int(rest)
                elif key == "limits":
                    for item in rest.split():
                        name, _, pair = item.partition("=")
                        top, _, recipe = pair.partition("/")
                        level["limits"][BUILDINGS[name]] = [int(top), int(recipe)]
                    if sorted(level["limits"]) != LIMIT_TYPES:
                        raise Fault("limits needs lodge hut bakehouse workshop post hall caravan farm")
                elif key == "start":
                    if level["steps"]:
                        raise Fault("start must be the first step")
                    ops = "limits, tax %d, %s" % (level["tax"], rest[3:] if rest.startswith("do ") else rest)
                    level["steps"].append([layer("if day > 0 do " + ops, level), None])
                elif key == "step":
                    level["steps"].append([layer(rest, level), None])
                elif key == "step-alt":
                    level["steps"][-1][1] = layer(rest, level)
                elif key in ("goal", "goal-alt", "end", "end-alt"):
                    entry = layer(rest, level)
                    entry[1].reverse()  # goal and end ops run last to first
                    level[key] = entry
                else:
                    raise Fault("unknown line")
            except (Fault, ValueError, KeyError, IndexError, TypeError) as e:
                sys.exit("%s:%d: %s" % (path, number, e))
    return tiles, levels


def main():
    tiles, levels = parse(INPUT)
    if len(levels) != LEVELS:
        sys.exit("%d levels; the game needs %d (0..13 and 14..16 behind More)" % (len(levels), LEVELS))
    known = read_text_ids()
    records = []
    for k, level in enumerate(levels):
        for text_id in level["messages"]:
            if text_id not in TEXT_IDS or text_id not in known:
                sys.exit("level %d: message %d must be in 205..268 with a text in %s"
                         % (k, text_id, os.path.relpath(TEXTS, ROOT)))
        try:
            records.append(record(level, tiles))
        except Fault as e:
            sys.exit("level %d (line %d): %s" % (k, level["line"], e))
    data = s16(len(records)) + b"".join(s16(len(r)) for r in records) + b"".join(records)
    os.makedirs(os.path.dirname(OUTPUT), exist_ok=True)
    with open(OUTPUT, "wb") as f:
        f.write(data)
    print("%s: %d levels, %d bytes" % (os.path.relpath(OUTPUT, ROOT), len(records), len(data)))


if __name__ == "__main__":
    main()
