#!/usr/bin/env python3
"""Writes the game resources into src/main/resources (standard library only).

  a             33 data tables from tools/data/tables.txt (u16 dims, then s8 or s16 values, big-endian)
  i             image pack: s16 count, s16 size per image, then the PNG blocks in index order
  icon38.png    splash picture, icon39.png title picture
  0.mid, 3.mid  the two tunes of SoundManager

Usage: python3 tools/pack_data.py [output directory]
"""
import os
import struct
import sys
import zlib

TOOLS = os.path.dirname(os.path.abspath(__file__))
KINDS = {"b": (">b", -128, 127), "s": (">h", -32768, 32767)}


def parse_tables(path):
    """Returns [(number, name, kind, dims, values)] in file order."""
    tables = []
    with open(path, encoding="utf-8") as f:
        for line_no, line in enumerate(f, 1):
            words = line.split("#", 1)[0].split()
            if not words:
                continue
            if words[0] == "table":
                number, name, kind = int(words[1]), words[2], words[3]
                dims = [int(w) for w in words[4:]]
                if kind[0] not in KINDS or kind[1:] != str(len(dims)):
                    raise SystemExit("%s:%d: bad kind %s for dims %s" % (path, line_no, kind, dims))
                tables.append([number, name, kind, dims, []])
            elif words[0] == "copy":
                tables[-1].append(int(words[1]))
            else:
                tables[-1][4].extend(int(w) for w in words)
    # a copy may name a later table
    for table in tables:
        if len(table) > 5:
            source = table.pop()
            table[4] = list(next(t[4] for t in tables if t[0] == source))
    return tables


def pack_tables(tables):
    out = bytearray()
    for expected, (number, name, kind, dims, values) in enumerate(tables, 1):
        fmt, low, high = KINDS[kind[0]]
        size = 1
        for d in dims:
            size *= d
        if number != expected or len(values) != size:
            raise SystemExit("table %d %s: number or value count wrong (%d values for %s)" % (number, name, len(values), dims))
        for v in values:
            if not low <= v <= high:
                raise SystemExit("table %d %s: %d out of range" % (number, name, v))
        for d in dims:
            out += struct.pack(">H", d)
        for v in values:
            out += struct.pack(fmt, v)
    if len(tables) != 33:
        raise SystemExit("expected 33 tables, found %d" % len(tables))
    return bytes(out)


def check_rules(tables):
    """Cross-table rules from RESOURCES.md 2.3 that the game needs to be playable."""
    t = {number: values for number, name, kind, dims, values in tables}
    cap = lambda b, r, lv: t[8][(b * 14 + r) * 3 + lv]
    recipe = lambda b, row: t[14][(b * 9 + row) * 16:(b * 9 + row + 1) * 16]
    upkeep = lambda b, lv: t[12][(b * 3 + lv) * 16:(b * 3 + lv + 1) * 16]
    errors = []
    for b in range(10):
        for lv in range(3):
            for r in range(14):
                cost = t[11][(b * 3 + lv) * 14 + r]
                if r != 9 and cost > cap(7, r, 0):
                    errors.append("cost of type %d level %d res %d exceeds the town store" % (b + 6, lv, r))
            group = upkeep(b, lv)[14]
            if group >= len(t[1]) // 3:
                errors.append("upkeep group of type %d level %d has no row in table 1" % (b + 6, lv))
            for rc in range(3):
                row = recipe(b, lv * 3 + rc)
                if not 0 <= row[14] <= 13:
                    errors.append("recipe %d of type %d level %d has no output" % (rc, b + 6, lv))
                elif b + 6 not in (11, 12, 13, 14):
                    if row[15] > 0 and cap(b, row[14], lv) < row[15]:
                        errors.append("type %d level %d cannot store output res %d" % (b + 6, lv, row[14]))
                    if t[19][(b + 6) * 3 + rc] != row[14]:
                        errors.append("productTypes of type %d recipe %d differs from table 14" % (b + 6, rc))
                    for r in range(14):
                        if row[r] > cap(b, r, lv):
                            errors.append("type %d level %d cannot store input res %d" % (b + 6, lv, r))
        for k in range(b * 3, b * 3 + 3):
            if min(t[9][k], t[10][k], t[13][k]) < 1:
                errors.append("a time of type %d is below 1" % (b + 6))
    for v in t[8]:
        if v < 0:
            errors.append("negative capacity")
    for ty in range(1, 6):
        if t[19][ty * 3] < 0 and ty != 2:
            errors.append("terrain type %d needs a first product" % ty)
    if sorted(set(t[17])) != sorted(t[17]) or len(t[17]) != 14:
        errors.append("resourceIcons must hold 14 distinct frames")
    for r, icon in enumerate(t[17]):
        if t[18][icon] != r:
            errors.append("iconResources does not invert resourceIcons at res %d" % r)
    if not t[23] or any(not 0 <= v <= 5 or v in (2, 3) for v in t[23]):
        errors.append("targetTypes must be terrain types other than 2 and 3")
    if len(t[30]) < len(t[29]) or len(t[31]) < len(t[29]) or min(t[31]) < 1:
        errors.append("event tables shorter than eraThresholds")
    if any(w < 1 for w in t[16]):
        errors.append("trade weights must be positive")
    if errors:
        raise SystemExit("\n".join(errors))


def png(width, height, rows, palette):
    """Encodes an 8-bit palette PNG; palette entries are (r, g, b, alpha)."""
    def chunk(tag, data):
        return struct.pack(">I", len(data)) + tag + data + struct.pack(">I", zlib.crc32(tag + data))
    raw = b"".join(b"\0" + bytes(row) for row in rows)
    return (b"\x89PNG\r\n\x1a\n"
            + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 3, 0, 0, 0))
            + chunk(b"PLTE", b"".join(bytes(p[:3]) for p in palette))
            + chunk(b"tRNS", bytes(p[3] for p in palette))
            + chunk(b"IDAT", zlib.compress(raw, 9))
            + chunk(b"IEND", b""))


# Image slots 0..63: (width, height, frame width, frame height, style); None = absent (size 0).
# Styles: "tile" filled diamond per frame, "mark" diamond outline, "box" outline per frame,
# "icons" each frame a different colour, "panel" filled, "none" 1x1 transparent, "frame" the text
# box's corners (clockwise from top left; the borders are cut from them): dark on the outer sides.
IMAGES = [
    (68, 144, 68, 36, "tile"), (72, 260, 72, 65, "box"), (68, 144, 68, 36, "tile"),
    (68, 144, 68, 36, "tile"), (68, 204, 68, 51, "box"), (66, 244, 66, 61, "box"),
    (64, 272, 64, 68, "box"), (1, 1, 1, 1, "none"), (61, 256, 61, 64, "box"),
    (1, 1, 1, 1, "none"), (63, 236, 63, 59, "box"), (64, 244, 64, 61, "box"),
    (1, 1, 1, 1, "none"), (64, 264, 64, 66, "box"), (72, 256, 72, 64, "box"),
    (63, 300, 63, 75, "box"), (63, 368, 63, 92, "box"), (62, 256, 62, 64, "box"),
    (67, 308, 67, 77, "box"), (68, 36, 68, 36, "mark"), (61, 156, 61, 39, "box"),
    (56, 32, 14, 16, "box"), (128, 40, 32, 20, "box"), (119, 10, 7, 10, "icons"),
    (72, 24, 24, 24, "box"), (112, 36, 28, 18, "box"), (7, 6, 7, 6, "panel"),
    (32, 32, 32, 32, "box"), (50, 26, 50, 26, "panel"), (1, 1, 1, 1, "none"),
    (12, 12, 12, 12, "box"), (1, 1, 1, 1, "none"), (28, 28, 28, 28, "box"),
    (28, 28, 28, 28, "box"), (192, 96, 24, 24, "icons"), (1, 1, 1, 1, "none"),
    (1, 1, 1, 1, "none"), (24, 24, 24, 24, "box"), None, None,
    (240, 92, 240, 92, "panel"), (240, 168, 240, 168, "panel"), (240, 26, 240, 26, "panel"),
    (240, 221, 240, 221, "panel"), (240, 52, 240, 52, "panel"), (7, 28, 7, 7, "frame"),
    (45, 144, 45, 48, "box"), (58, 112, 58, 56, "box"), (58, 58, 58, 58, "box"),
    (30, 30, 30, 30, "box"), (30, 30, 30, 30, "box"), (12, 32, 12, 16, "box"),
    (12, 32, 12, 16, "box"), (14, 64, 14, 16, "box"), (14, 64, 14, 16, "box"),
    (45, 144, 45, 48, "box"), (45, 144, 45, 48, "box"), (58, 112, 58, 56, "box"),
    (20, 18, 20, 18, "box"), (12, 32, 12, 16, "box"), (40, 62, 40, 62, "box"),
    (30, 30, 30, 30, "box"), (14, 64, 14, 16, "box"), (45, 28, 45, 28, "box"),
]
COLOURS = {0: (70, 140, 50), 2: (150, 120, 80), 3: (60, 100, 200), 19: (255, 255, 0)}


def colour(n):
    """A steady, distinct colour for number n."""
    return ((n * 97 + 60) % 200 + 40, (n * 57 + 120) % 200 + 40, (n * 151 + 30) % 200 + 40, 255)


def placeholder(index, width, height, fw, fh, style):
    palette = [(0, 0, 0, 0), COLOURS.get(index, colour(index)[:3]) + (255,)]
    if style in ("panel", "frame"):
        palette[1] = (60, 40, 30, 255)
    if style == "icons":
        palette += [colour(f) for f in range((width // fw) * (height // fh))]
    if style == "frame":
        palette.append((255, 255, 255, 255))
    rows = []
    for y in range(height):
        row = []
        for x in range(width):
            fx, fy = x % fw, y % fh
            frame = (y // fh) * (width // fw) + x // fw
            edge = fx in (0, fw - 1) or fy in (0, fh - 1)
            d = abs(2 * fx + 1 - fw) * fh + abs(2 * fy + 1 - fh) * fw
            if style == "panel":
                p = 1
            elif style == "icons":
                p = 0 if edge else frame + 2
            elif style == "tile":
                p = 1 if d <= fw * fh else 0
            elif style == "mark":
                p = 1 if fw * fh - 2 * fw <= d <= fw * fh else 0
            elif style == "box":
                p = 1 if edge else 0
            elif style == "frame":
                p = 1 if (fy < 2 if frame < 2 else fy >= fh - 2) or (fx >= fw - 2 if frame in (1, 2) else fx < 2) else 2
            else:
                p = 0
            row.append(p)
        rows.append(row)
    return png(width, height, rows, palette)


def pack_images():
    blocks = []
    for index, spec in enumerate(IMAGES):
        block = b"" if spec is None else placeholder(index, *spec)
        if len(block) > 32767:
            raise SystemExit("image %d too large" % index)
        blocks.append(block)
    head = struct.pack(">h", len(blocks)) + b"".join(struct.pack(">h", len(b)) for b in blocks)
    return head + b"".join(blocks)


def midi(notes, program):
    """A format-0 Standard MIDI file; notes are (key, length in ticks), 96 ticks per quarter."""
    def var(n):
        out = bytearray([n & 0x7F])
        while n > 0x7F:
            n >>= 7
            out.insert(0, (n & 0x7F) | 0x80)
        return bytes(out)
    track = b"\x00\xff\x51\x03\x07\xa1\x20" + b"\x00\xc0" + bytes([program])
    for key, length in notes:
        track += b"\x00\x90" + bytes([key, 96]) + var(length) + b"\x80" + bytes([key, 0])
    track += b"\x00\xff\x2f\x00"
    return (b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96)
            + b"MTrk" + struct.pack(">I", len(track)) + track)


def main():
    out_dir = sys.argv[1] if len(sys.argv) > 1 else os.path.join(TOOLS, "..", "src", "main", "resources")
    tables = parse_tables(os.path.join(TOOLS, "data", "tables.txt"))
    data = pack_tables(tables)
    check_rules(tables)
    files = {
        "a": data,
        "i": pack_images(),
        "icon38.png": png(100, 100, [[0] * 100] * 100, [(40, 90, 160, 255)]),
        "icon39.png": png(100, 100, [[0] * 100] * 100, [(200, 150, 40, 255)]),
        # title tune (also good news) and bad-news tune
        "0.mid": midi([(60, 96), (64, 96), (67, 96), (72, 192)], 0),
        "3.mid": midi([(67, 96), (63, 96), (60, 192)], 0),
    }
    os.makedirs(out_dir, exist_ok=True)
    for name, content in files.items():
        with open(os.path.join(out_dir, name), "wb") as f:
            f.write(content)
        print("%-11s %6d bytes" % (name, len(content)))


if __name__ == "__main__":
    main()
