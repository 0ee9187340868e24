#!/usr/bin/env python3
"""Packs the game texts into src/main/resources/cs.lng (read by Townsmen3.loadLanguage/getText).

Input: tools/data/texts.txt, then tools/data/names.txt and tools/data/level_texts.txt if they
exist (their ids override texts.txt). Each line is "id<TAB>text"; "\\n" in a text is a line break
and "\\\\" a backslash; blank lines and lines starting with "#" are skipped.

Output layout (numbers little-endian): u16 total file length; then langData = u8 encoding (2 =
modified UTF-8), u16 text count N, u16 off[N+1] (indices into langData), the text bytes.
Every id below N gets a text; ids without one get "-". N is at least 320.

Usage: python3 tools/pack_texts.py   (from any directory)
"""
import os
import struct
import sys

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
DATA = os.path.join(ROOT, "tools", "data")
SOURCES = ["texts.txt", "names.txt", "level_texts.txt"]
OUTPUT = os.path.join(ROOT, "src", "main", "resources", "cs.lng")
MIN_COUNT = 320
PLACEHOLDER = "-"


def unescape(text):
    out = []
    i = 0
    while i < len(text):
        if text[i] == "\\" and i + 1 < len(text) and text[i + 1] in "n\\":
            out.append("\n" if text[i + 1] == "n" else "\\")
            i += 2
        else:
            out.append(text[i])
            i += 1
    return "".join(out)


def read_texts(path, texts):
    with open(path, encoding="utf-8") as f:
        for number, line in enumerate(f, 1):
            line = line.rstrip("\r\n")
            if not line or line.startswith("#"):
                continue
            key, sep, text = line.partition("\t")
            if not sep or not key.strip().isdigit():
                sys.exit("%s:%d: expected id<TAB>text" % (path, number))
            texts[int(key)] = unescape(text)


def modified_utf8(text):
    """The bytes DataInputStream.readUTF decodes: NUL as two bytes, surrogates one by one."""
    out = bytearray()
    units = text.encode("utf-16-be")
    for k in range(0, len(units), 2):
        c = units[k] << 8 | units[k + 1]
        if 0 < c < 0x80:
            out.append(c)
        elif c < 0x800:
            out += bytes((0xC0 | c >> 6, 0x80 | c & 0x3F))
        else:
            out += bytes((0xE0 | c >> 12, 0x80 | c >> 6 & 0x3F, 0x80 | c & 0x3F))
    return bytes(out)


def problem(text):
    """The faults that make the game's wrap and text box code throw (RESOURCES.md 4.1)."""
    if not text:
        return "empty"
    if text.startswith("\n") or text.endswith("\n"):
        return "starts or ends with a line break"
    if "\n\n" in text:
        return "holds an empty line"
    if text.endswith(" =") or text[:-1].endswith(" ="):
        return "ends in ' =' or ' =x'"
    return None


def main():
    texts = {}
    for name in SOURCES:
        path = os.path.join(DATA, name)
        if os.path.exists(path):
            read_texts(path, texts)
    count = max([MIN_COUNT] + [k + 1 for k in texts])
    body = bytearray()
    offsets = []
    start = 3 + 2 * (count + 1)
    for k in range(count):
        text = texts.get(k, PLACEHOLDER)
        fault = problem(text)
        if fault:
            sys.exit("text %d %s: %r" % (k, fault, text))
        offsets.append(start + len(body))
        body += modified_utf8(text)
    offsets.append(start + len(body))
    if 2 + offsets[-1] > 0xFFFF:
        sys.exit("cs.lng would be %d bytes; the format allows 65535" % (2 + offsets[-1]))
    data = struct.pack("<BH", 2, count) + struct.pack("<%dH" % len(offsets), *offsets) + body
    os.makedirs(os.path.dirname(OUTPUT), exist_ok=True)
    with open(OUTPUT, "wb") as f:
        f.write(struct.pack("<H", len(data) + 2) + data)
    print("%s: %d texts, %d bytes" % (os.path.relpath(OUTPUT, ROOT), count, len(data) + 2))


if __name__ == "__main__":
    main()
