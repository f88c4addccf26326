#!/usr/bin/env python3
"""Makes the game's data libraries (/d1, /s0, /s2, /0, /m, /l) in src/main/resources from the
readable sources in this folder: text*.txt (text tables), levels/*.txt (maps, objects, scripts)
and the sprite tables below. Art is a blank placeholder: plain one-colour boxes.
Run: python3 data/make.py"""
import os, re, struct

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(HERE, '..', 'src', 'main', 'resources')


def u16(v):
    return struct.pack('<H', v & 0xffff)


def library(entries):
    """A 2-byte entry count N, N 4-byte offsets (the last one an end marker), then the data."""
    offsets, pos = [], 0
    for e in entries:
        offsets.append(pos)
        pos += len(e)
    offsets.append(pos)
    return u16(len(offsets)) + b''.join(struct.pack('<I', o) for o in offsets) + b''.join(entries)


def read_texts(name):
    texts = {}
    for line in open(os.path.join(HERE, name), encoding='latin-1'):
        line = line.rstrip('\n')
        if line and not line.startswith('#'):
            index, text = line.split('\t', 1)
            texts[int(index)] = text.replace('\\n', '\n')
    return [texts.get(i, '-') for i in range(max(texts) + 1)]


def text_table(strings):
    """The strings, each closed by a zero byte, then a 2-byte count and each one's end offset."""
    data, ends = b'', []
    for s in strings:
        data += s.encode('latin-1') + b'\0'
        ends.append(len(data))
    return data, u16(len(ends)) + b''.join(u16(e) for e in ends)


class Sprite:
    """Modules (one-colour boxes), frames (modules placed around a pivot, with a hit box) and
    animations (frame, ticks, x and y offset in pixels), in SpriteFont.loadSpriteData's layout."""

    def __init__(self, colors, sheets=None):
        self.palettes = sheets or [[0x00000000] + colors]
        self.modules, self.entries, self.frames, self.records, self.anims = [], [], [], [], []

    def module(self, w, h, color=1):
        assert w * h <= 2800 and w * h + h + 92 + 4 * len(self.palettes[0]) <= 3024, (w, h)
        key = (w, h, color)
        if key not in self.modules:
            self.modules.append(key)
        return self.modules.index(key)

    def frame(self, parts, box=None):
        """parts: (module, dx, dy[, flags]) placed from the pivot. Returns the frame index."""
        first = len(self.entries)
        for p in parts:
            m, dx, dy = p[:3]
            self.entries.append((m & 255, dx, dy, (p[3] if len(p) > 3 else 0) | (m >> 8) << 6))
        if box is None:
            xs = [p[1] for p in parts] + [p[1] + self.modules[p[0]][0] for p in parts]
            ys = [p[2] for p in parts] + [p[2] + self.modules[p[0]][1] for p in parts]
            box = (min(xs), min(ys), max(xs) - min(xs), max(ys) - min(ys))
        self.frames.append((len(parts), first, box))
        return len(self.frames) - 1

    def box(self, w, h, dx, dy, color=1):
        """A frame of one box, tiled from modules so that no module outgrows the PNG buffer."""
        cw = w
        while cw * min(h, 40) > 1400:
            cw = (cw + 1) // 2
        ch = min(h, 40)
        parts = []
        for y in range(0, h, ch):
            for x in range(0, w, cw):
                parts.append((self.module(min(cw, w - x), min(ch, h - y), color), dx + x, dy + y))
        return self.frame(parts, (dx, dy, w, h))

    def anim(self, frames):
        """frames: (frame, ticks, dx, dy). Returns the animation index."""
        start = len(self.records)
        for f, ticks, dx, dy in frames:
            self.records.append((f & 255, ticks, dx, dy, (f >> 8) << 6))
        self.anims.append((len(frames), start))
        return len(self.anims) - 1

    def data(self):
        b = u16(0) + struct.pack('<i', 0)
        b += u16(len(self.modules)) + b''.join(struct.pack('BB', w, h) for w, h, c in self.modules)
        b += u16(len(self.entries)) + b''.join(struct.pack('<BbbB', *e) for e in self.entries)
        b += u16(len(self.frames)) + b''.join(struct.pack('<BBH', n, 0, f) for n, f, box in self.frames)
        b += b''.join(struct.pack('<bbBB', *box) for n, f, box in self.frames)
        b += u16(len(self.records)) + b''.join(struct.pack('<BBbbB', *r) for r in self.records)
        b += u16(len(self.anims)) + b''.join(struct.pack('<BBH', n, 0, s) for n, s in self.anims)
        b += u16(len(self.modules)) + bytes([len(self.palettes), len(self.palettes[0])])
        for p in self.palettes:
            b += b''.join(struct.pack('<I', c) for c in p)
        b += u16(0x5602)
        for w, h, c in self.modules:
            b += u16(w * h) + bytes([c]) * (w * h)
        return b


def palette(colors):
    return b''.join(struct.pack('<I', c) for c in colors)


def midi():
    """A valid, near-silent tune: one note at velocity 1."""
    track = bytes([0, 0x90, 60, 1, 0x83, 0x60, 0x80, 60, 0, 0, 0xff, 0x2f, 0])
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 480) + b'MTrk' + struct.pack('>I', len(track)) + track


def font():
    """Sequence 0 holds the glyphs; entry 0's x offset is the spacing and module 0 sets the space
    width and line height. Palettes 0, 1 and 2 are white, yellow and grey."""
    s = Sprite(None, [[0, 0xffffffff], [0, 0xffffd040], [0, 0xff808080]])
    space = s.module(3, 8, 0)
    upper, lower, digit, mark = s.module(5, 7), s.module(4, 5), s.module(4, 7), s.module(2, 7)
    s.frame([(mark, 1, 0), (upper, 0, 0), (lower, 0, 2), (digit, 0, 0), (mark, 0, 0)], (0, 0, 5, 8))
    charmap = bytearray(256)
    for c in range(33, 127):
        ch = chr(c)
        charmap[c] = 1 if ch.isupper() else 2 if ch.islower() else 3 if ch.isdigit() else 4
    return s, bytes(charmap)


def d1():
    title = Sprite([0xff803020])
    title.box(96, 48, -48, -24)
    splash = Sprite([0xff305080])
    splash.box(64, 32, -32, -32)
    fnt, charmap = font()
    t0 = text_table(read_texts('text0.txt'))
    t1 = text_table(read_texts('text1.txt'))
    tile_types = bytes(TILE_TYPES)
    return library([charmap, title.data(), splash.data(), fnt.data(), midi(), midi(), midi(), midi(),
                    t0[0], t0[1], t1[0], t1[1], tile_types])


def s0():
    logo = Sprite([0xffc09020])
    logo.box(96, 40, -48, 0)
    panel = Sprite([0xff2b220f, 0xff5d461c])
    panel.module(128, 1, 2)
    panel.module(10, 9, 2)             # module 1 is drawn for an empty combo slot
    panel.box(128, 1, -64, 9, 2)       # 0: top panel edge, over the hint
    panel.box(128, 25, -64, -15)       # 1: top panel
    panel.box(128, 1, -64, -10, 2)     # 2: bottom panel edge, over the bars
    panel.box(128, 25, -64, -10)       # 3: bottom panel
    bars = Sprite([0xff600000])
    bars.box(128, 10, -64, 0)          # 0: top bar
    bars.box(128, 10, -64, -10)        # 1: bottom bar
    bars.box(96, 1, -48, 0)            # 2: rule
    ending = Sprite([0xff405060, 0xff604050])
    ending.box(100, 80, -50, -40, 1)
    ending.box(100, 80, -50, -40, 2)
    return library([logo.data(), panel.data(), bars.data(), ending.data()])


# Tile ids: 0 back wall, 1 solid block, 2 wall-run surface. Their types: 8 solid, 6 wall-run, 0 empty.
TILE_TYPES = [0, 8, 6]
TILE_COLORS = [0xff202838, 0xff806040, 0xff705848]
# Map characters: the byte written to the tile map, whose header turns it into a tile id (-1: none).
MAP_CHARS = {'.': 0, '#': 1, '|': 2, ' ': 3}
MAP_IDS = [0, 1, 2, -1]


def tileset():
    s = Sprite(TILE_COLORS)
    for t in range(len(TILE_TYPES)):
        s.module(10, 10, t + 1)
    return library([s.data()])


# Sprite set 0: the player, the enemies and the script actors. The pivot is 5 pixels below the
# feet (the player and enemies are drawn 2048 lower than they stand); the body is two tiles wide
# and three high. An animation frame's offset is its distance from where the animation started,
# in pixels (10 a tile); the last frame's offset stays as movement when the animation wraps.
BODY = {'stand': (14, 28, 0), 'crouch': (14, 16, 0), 'low': (26, 8, 0), 'up': (12, 30, -2),
        'hang': (12, 30, 0)}


def moves(frames, ticks=2):
    """(x, y) offsets a frame, reached in order."""
    return [('stand', ticks, x, y) for x, y in frames]


def pose(body, n=1, ticks=3):
    return [(body, ticks, 0, 0)] * n


def strike(n, hit):
    """n frames of two ticks, with the hit frame at index hit."""
    return [('strike' if k == hit else 'stand', 2, 0, 0) for k in range(n)]


ANIMS = {
    0: pose('stand'), 1: pose('stand'), 2: pose('stand', 2, 2), 3: pose('stand', 2),
    4: moves([(3, 0), (5, 0), (8, 0), (10, 0)]),                    # walk: one tile
    5: moves([(3, 0), (5, 0), (8, 0), (10, 0)]),
    6: moves([(3, 0), (5, 0), (8, 0), (10, 0)], 1),                 # run: one tile, faster
    7: moves([(5, 0), (10, 0)]),
    8: pose('crouch'), 9: pose('crouch', 1, 1), 10: pose('crouch', 2, 2), 11: pose('crouch', 2, 2),
    12: pose('stand', 3, 1), 13: moves([(5, 0), (10, 0), (20, 0)]),
    14: moves([(3, 0), (6, 0), (10, 0)]),                           # slide
    15: moves([(3, -4), (6, -7), (9, -7), (12, -4)], 1),            # jump: rise
    16: moves([(3, 1), (6, 3), (8, 4)], 1),                         # jump: land two tiles on
    17: moves([(5, 0), (10, 0)]),
    18: moves([(3, 0), (6, 1), (10, 2)]),                           # stumble over an edge
    19: pose('up'), 20: pose('stand', 2), 21: pose('crouch', 2, 2),
    22: pose('low', 6, 2),                                          # dying; ends lying
    23: moves([(2, -6), (8, -13), (15, -12), (20, -10)], 1),        # hops: up 1, 2, 3 tiles
    24: moves([(2, -12), (8, -23), (15, -22), (20, -20)], 1),
    25: moves([(2, -18), (8, -33), (15, -32), (20, -30)], 1),
    26: [('up', 1, 0, -8), ('up', 1, 0, -14), ('hang', 1, 0, -8), ('hang', 1, 0, 0)],  # to a hang: ledge 4 up
    27: [('up', 1, 0, -12), ('up', 1, 0, -20), ('hang', 1, 0, -15), ('hang', 1, 0, -10)],  # 5 up
    28: pose('hang'),
    29: [('hang', 2, 0, -15), ('up', 2, 5, -30), ('crouch', 2, 15, -40), ('stand', 2, 20, -40)],  # climb up
    30: [('crouch', 2, -5, 5), ('hang', 2, -15, 20), ('hang', 2, -20, 40)],  # lower over the edge behind
    31: moves([(3, -8), (6, -16), (9, -20), (12, -20)], 1),         # wall run
    32: pose('hang'), 33: pose('hang', 2), 34: pose('hang', 2), 35: pose('hang'), 36: pose('hang'),
    37: moves([(5, -15), (10, -25), (20, -20)]), 38: moves([(5, -10), (10, -15), (20, -10)]),
    39: [('up', 2, 3, -3), ('hang', 2, 5, -5)], 40: strike(3, 1),
    41: pose('stand', 2), 42: pose('stand', 2), 43: pose('stand', 2), 44: strike(3, 1), 45: moves([(-3, 0), (-5, 0)]),
    46: moves([(-3, 0), (-5, 0)]), 47: moves([(-3, 0), (-5, 0)]),
    48: pose('stand', 2, 2), 49: pose('stand', 1, 2), 50: pose('stand', 2, 2),
    51: moves([(3, 0), (6, 0), (10, 0)]), 52: moves([(-3, 0), (-6, 0), (-10, 0)]),
    53: moves([(5, 0), (10, 0), (15, 0), (20, 0)]),
    54: strike(3, 1), 55: strike(3, 1), 56: strike(3, 1), 57: strike(3, 1), 58: strike(3, 1),
    59: strike(3, 1), 60: strike(3, 0), 61: strike(6, 4), 62: strike(4, 1), 63: pose('stand', 3, 2),
    64: strike(7, 5), 65: moves([(-3, 0), (-5, 0)]), 66: moves([(0, -5), (0, -8)]), 67: pose('stand', 2),
    68: pose('stand', 2, 2), 69: strike(3, 1), 70: strike(3, 1), 71: pose('low', 3), 72: pose('low', 3),
    73: pose('crouch', 3), 74: pose('stand', 2), 75: pose('stand', 3), 76: strike(3, 1), 77: strike(3, 1),
    78: pose('low', 3), 79: pose('low', 3), 80: strike(8, 6), 81: strike(3, 1), 82: pose('stand', 2),
    83: moves([(3, 1), (6, 3), (8, 4)], 1),
}


def actors():
    s = Sprite([0xffd0a060], [[0, c] for c in (0xffd0a060, 0xff60a040, 0xffa04040, 0xff6060c0)])
    frames = {}
    for name, (w, h, lift) in BODY.items():
        frames[name] = s.box(w, h, -w // 2, -5 - h + lift)
    frames['strike'] = s.frame([(s.module(14, 28), -7, -33), (s.module(16, 4), 7, -25)])
    for a in range(84):
        assert s.anim([(frames[f], t, dx, dy) for f, t, dx, dy in ANIMS[a]]) == a
    return s


def props(size, color, anchor='bottom'):
    """A set of 16 frames and animations, each one box: for icons, traps, effects and shadows."""
    w, h = size
    s = Sprite([color])
    dy = -h if anchor == 'bottom' else -(h // 2) if anchor == 'center' else 0
    for i in range(16):
        s.box(w, h, -w // 2, dy)
    for i in range(16):
        s.anim([(i, 3, 0, 0), (i, 3, 0, 0)])
    return s


def spikes():
    """Set 2, the spike trap: animation 4 * style + state. State 0 is out (it hurts), 1 going in,
    2 in, 3 coming out."""
    s = Sprite([0xffc0c0c0])
    heights = [14, 10, 6, 2]
    frames = [s.box(10, h, -5, -h) for h in heights]
    for style in range(2):
        s.anim([(frames[0], 3, 0, 0)])
        s.anim([(frames[1], 2, 0, 0), (frames[2], 2, 0, 0)])
        s.anim([(frames[3], 3, 0, 0)])
        s.anim([(frames[2], 2, 0, 0), (frames[1], 2, 0, 0)])
    return s


def crusher():
    """Set 3, the crusher: a block down on the floor in state 0, rising in 1, up in 2 and
    falling (crushing) in 3."""
    s = Sprite([0xff707880])
    frames = [s.box(16, 30, -8, -30 - lift) for lift in (0, 10, 20, 40)]
    for style in range(2):
        s.anim([(frames[0], 3, 0, 0)])
        s.anim([(frames[1], 2, 0, 0), (frames[2], 2, 0, 0), (frames[3], 2, 0, 0)])
        s.anim([(frames[3], 3, 0, 0)])
        s.anim([(frames[2], 1, 0, 0), (frames[1], 1, 0, 0), (frames[0], 1, 0, 0)])
    return s


def s2():
    sets = [actors()]
    sizes = {6: ((6, 6), 0xffe0e0e0, 'center'), 7: ((2, 5), 0xffa08050, 'top'),
             9: ((12, 3), 0xff101010, 'center'), 11: ((8, 8), 0xfff0f0a0, 'center'),
             12: ((8, 8), 0xffa0f0f0, 'center'), 14: ((8, 8), 0xfff04040, 'bottom')}
    for i in range(1, 15):
        size, color, anchor = sizes.get(i, ((10, 10), 0xff909090, 'bottom'))
        sets.append(spikes() if i == 2 else crusher() if i == 3 else props(size, color, anchor=anchor))
    extra = [palette([0, c]) for c in (0xff60a040, 0xffa04040, 0xff6060c0)]
    return library([s.data() for s in sets] + extra)


OPS = {'cam': (11, 'HHB'), 'actor': (21, 'BBBHHB'), 'del': (22, 'B'), 'flag': (23, 'BI'),
       'unflag': (24, 'BI'), 'play': (25, 'BBB'), 'anim': (26, 'BB'), 'animlocal': (27, 'BBB'),
       'stop': (29, 'B'), 'pos': (30, 'BHH'), 'palette': (33, 'BB'), 'idle': (41, 'B'),
       'wait': (42, 'B'), 'cmd': (43, 'BB'), 'local': (46, 'BB')}


def script(lines):
    body = b''
    for line in lines:
        words = line.split()
        op, fmt = OPS[words[0]]
        body += bytes([op]) + struct.pack('<' + fmt, *[int(w, 0) for w in words[1:]])
    return u16(len(body)) + body


def level(name):
    """A level source: sections 'map', 'objects' (kind x y params, in 10-per-tile units),
    'script' (one a section, runScript's opcodes by name) and 'texts' (table 3). Lines starting
    with '#' are comments, except in the map, where '#' is a solid tile; a blank line ends the map."""
    sections, current = [], None
    for line in open(os.path.join(HERE, 'levels', name)):
        line = line.rstrip('\n')
        in_map = current and current[0] == 'map'
        if not line.strip() and in_map:
            current = None
        if (line.startswith('#') and not in_map) or not line.strip():
            continue
        if re.match(r'^\[(\w+)\]$', line):
            current = (line[1:-1], [])
            sections.append(current)
        elif current:
            current[1].append(line)
    rows = [r for r in dict(sections)['map'] if r]
    w, h = len(rows[0]), len(rows)
    tiles = bytes(MAP_CHARS[c] for r in rows for c in r.ljust(w))
    header = bytes([w, h, len(MAP_IDS)]) + b''.join(u16(i) for i in MAP_IDS)
    objects = b''
    for line in dict(sections).get('objects', []):
        values = [int(v) for v in line.split()]
        objects += bytes([len(values)]) + b''.join(u16(v) for v in values)
    scripts = b'\0' + b''.join(script(lines) for kind, lines in sections if kind == 'script')
    texts = b''.join(t.replace('\\n', '\n').encode('latin-1') + b'\0' for t in dict(sections).get('texts', []))
    return tiles, header, scripts, objects, texts


def levels():
    made = [level('%d.txt' % i) for i in range(8)]
    m = library([l[0] for l in made])
    parts = [[l[i] for l in made] for i in range(1, 5)]
    return m, library(parts[0] + parts[1] + parts[2] + parts[3])


def main():
    m, l = levels()
    for name, data in (('d1', d1()), ('s0', s0()), ('s2', s2()), ('0', tileset()), ('m', m), ('l', l)):
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(data)


if __name__ == '__main__':
    main()
