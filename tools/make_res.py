#!/usr/bin/env python3
"""Writes the placeholder resources under src/main/resources/res (run: python3 tools/make_res.py).
Formats: see the readers in src/main/java/unnamed (ActorSet, TextBank, GameCanvas, GameUtil, Screen)."""
import math, os, struct, zlib

RES = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources', 'res')


def write(rel, data):
    path = os.path.join(RES, rel)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(data)


def utf(s):
    b = s.encode('utf-8')
    return struct.pack('>H', len(b)) + b


def png(w, h, bands=(0,)):
    """Blank RGBA PNG, every byte rotated left by one bit as GameCanvas("imgs", true) expects: transparent, or
    plain 0xRRGGBB vertical bands of equal width where a screen shows a selection with it."""
    def chunk(t, d):
        return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    row = b''.join(struct.pack('>I', bands[x * len(bands) // w] << 8 | (255 if bands[x * len(bands) // w] else 0))
                   for x in range(w))
    raw = b''.join(b'\0' + row for _ in range(h))
    data = (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))
    return bytes(((b << 1) | (b >> 7)) & 0xff for b in data)


# ---- actor sets -------------------------------------------------------------------------------------
BOX, TEXT = 0x1A0A, 0x1A0B


class Context:
    def __init__(self, texts):
        self.texts = list(texts)
        self.clips = []
        self.actors = {}

    def clip(self, code, x, y, w, h):
        c = (code, x, y, w, h)
        if c not in self.clips:
            self.clips.append(c)
        return self.clips.index(c)

    def box(self, w, h, rgb, dx=0, dy=0):
        return (self.clip(BOX, rgb >> 16, rgb & 0xffff, w, h), dx, dy)

    def label(self, s, rgb=0xffffff, dx=0, dy=0):
        if s not in self.texts:
            self.texts.append(s)
        return (self.clip(TEXT + self.texts.index(s), rgb >> 16, rgb & 0xffff, 0, 0), dx, dy)

    def actor(self, aid, seqs, frames=4, ticks=2):
        """seqs: one part list per sequence; every frame of a sequence shows its parts."""
        self.raw(aid, seqs, [[(k, ticks)] * frames for k in range(len(seqs))])

    def raw(self, aid, keyframes, sequences):
        """keyframes: part lists; sequences: lists of (keyframe, ticks)."""
        self.actors[aid] = (keyframes, sequences)

    def write(self, name, id_maps):
        ads, sizes = b'', []
        for aid in range(max(self.actors) + 1):
            kfs, seqs = self.actors.get(aid, ([[]], [[(0, 1)]]))
            rec = struct.pack('>hb', len(kfs), 0) + b''.join(struct.pack('>h', len(p)) for p in kfs)
            rec += b''.join(struct.pack('>hhhb', c, dx, dy, 0) for p in kfs for c, dx, dy in p)
            rec += struct.pack('>h', len(seqs)) + b''.join(struct.pack('>h', len(s)) for s in seqs)
            rec += b''.join(struct.pack('>hh', k, t) for s in seqs for k, t in s)
            rec += struct.pack('>h', 0)
            ads += rec
            sizes.append(len(rec))
        head = struct.pack('>???hh', False, False, False, 0, len(self.clips))
        head += b''.join(struct.pack('>5H', *[v & 0xffff for v in c]) for c in self.clips)
        head += struct.pack('>h', len(sizes)) + b''.join(struct.pack('>i', s) for s in sizes)
        head += struct.pack('>h', len(id_maps)) + b''.join(struct.pack('>hh', c, 0) for c in id_maps)
        write('ks/%s.bin' % name, head)
        write('ks/%s_ads.bin' % name, ads)
        write('ks/%s_texts.bin' % name, struct.pack('>h', len(self.texts)) + b''.join(utf(t) for t in self.texts))
        write('ks/%s_prop.bin' % name, b'\0\0')
        write('ks/%s_script.bin' % name, b'\0' * 12)


NAMES = ['Xiyangyang', 'Huitailang', 'Meiyangyang', 'Lanyangyang', 'Feiyangyang', 'Manyangyang', 'Nuanyangyang',
         'Hongtailang']
COLOURS = [0xf0f0f0, 0x707070, 0xff80c0, 0x80c0ff, 0xff8000, 0xc0a060, 0xffff80, 0xc00000]
PLACES = ['1st', '2nd', '3rd', '4th', '5th', '6th']
SEL, OFF = 0xffff00, 0x808080


def menu(ctx, entries, sel, title=None):
    """One sequence of a menu: every entry as text, the selected one highlighted."""
    top = -9 * len(entries)
    parts = [ctx.label(('> %s <' % e) if i == sel else e, SEL if i == sel else OFF, 0, top + 18 * i)
             for i, e in enumerate(entries)]
    return parts + ([ctx.label(title, 0xffffff, 0, top - 30)] if title else [])


def write_md():
    texts = ['%s:0:Story line %d.|The race goes on.' % ('x' if i % 2 else 'h', i) for i in range(490)]
    texts += ['Story %d begins.|Win the races to go on.' % i for i in range(7)]
    texts += ['Tip %d: hold up to use the star boost.|Collect stars to fill the bar.' % i for i in range(22)]
    md = Context(texts)
    bg = lambda rgb: [md.box(240, 320, rgb)]
    for i in range(76):
        md.actor(i, [[] for _ in range(8)])
    for i, rgb in ((0, 0xffffff), (1, 0x606060), (21, 0xffffff), (22, 0x606060), (2, 0xa08060)):
        md.actor(i, [[md.box(16, 16, rgb)]])
    md.actor(3, [[md.label('Loading')]])
    md.actor(4, [[md.label('Choose a racer', dy=-130)], [], [], [], [md.label('Locked', 0xff4040, dy=40)], [], []])
    md.actor(5, [[], [md.label('Attributes', dy=-130)], [], [], [], []])
    cups = ['Cup 1', 'Cup 2', 'Cup 3']
    md.actor(6, [[md.label('Cup')]] * 3 + [menu(md, cups, i, 'Cup') for i in range(3)])
    md.actors[6][1][3:] = [[(k, 2)] for k in range(3, 6)]  # one-frame selections: RGS state 9 resets others
    four, three, two = ['50cc', '150cc', '250cc', 'Mirror'], ['50cc', '150cc', '250cc'], ['50cc', '150cc']
    title = [md.label('Speed class')]
    md.actor(7, [title, title] + [menu(md, four, i, 'Speed class') for i in range(4)] + [title, title]
             + [menu(md, three, i, 'Speed class') for i in range(3)] + [title, title]
             + [menu(md, two, i, 'Speed class') for i in range(2)])
    for i, rgb in ((8, 0x203040), (29, 0x203040), (31, 0x302040), (50, 0x204030), (75, 0x203040)):
        md.actor(i, [bg(rgb)])
    md.actor(11, [[(md.clip(0x1909, 0xff, 0xff00, 40, 40), 0, 0)]])
    pause5 = ['Resume', 'Sound', 'Help', 'Restart', 'Quit']
    md.actor(12, [menu(md, pause5, -1, 'Pause')] + [menu(md, pause5, i, 'Pause') for i in range(5)], frames=8)
    md.actor(13, [[md.box(8, 8, SEL)]] * 7)
    pause4 = ['Resume', 'Sound', 'Help', 'Quit']
    md.actor(20, [menu(md, pause4, -1, 'Pause')] + [menu(md, pause4, i, 'Pause') for i in range(4)], frames=8)
    md.actor(19, [[(md.clip(0x1909, 0xff, 0xff00, 200, 30), 0, 0)]])
    md.actor(18, [[], [], [], [], [], [], [], [md.label('Item shop', dy=-140)]])
    md.actor(23, [[md.box(40, 40, COLOURS[i], dy=-40), md.label(NAMES[i], dy=-5)] for i in range(8)])
    md.actor(26, [menu(md, ['Back', 'Item shop', 'Attributes', 'Race'], i, 'Ready?') for i in range(4)])
    md.actor(28, [[md.label('Volume: %s' % ('off' if i == 0 else i))] for i in range(6)])
    md.actor(30, [bg(0x203040) + [md.label('Help page %d of 9' % (i + 1))] for i in range(9)])
    md.actor(32, [[md.box(200, 200, 0x102040)]])
    md.actor(33, [[md.box(200, 200, 0x102040)]])
    md.actor(34, [[md.label(a, SEL, dy=d)] for a, d in (('^', -110), ('v', 110), ('<', 0), ('>', 0))])
    for i in range(35, 44):
        md.actor(i, [[md.box(16, 16, 0x4080ff if i < 43 else 0x40ff80), md.label(str(i - 34), 0)]] * 8)
    md.actor(44, [[md.label(p, SEL)] for p in PLACES])
    tracks = ['Track %d' % (i + 1) for i in range(6)]
    md.actor(45, [[md.label('Track')]] * 3 + [menu(md, tracks, i, 'Track') for i in range(6)])
    md.actors[45][1][3:] = [[(k, 2)] for k in range(3, 9)]  # one-frame selections: RGS state 10 resets others
    md.actor(46, [[md.label(s, SEL)] for s in ('Success!', 'Failed', 'Finished')])
    md.actor(48, [[md.label('Rank %s' % r, SEL)] for r in ('C', 'B', 'A', 'S')])
    for c in range(8):
        pid = [53, 55, 54, 52, 56, 58, 57, 51][c]
        md.actor(pid, [[md.box(24, 24, COLOURS[c]), md.label(NAMES[c][0], 0)]] * 3)
    md.actor(59, [[md.box(24, 24, 0x808000)]] * 3)
    md.actor(60, [[md.box(24, 24, 0x008080)]] * 3)
    for i in range(61, 67):
        md.actor(i, [[md.box(24, 24, 0x404040)]])
    md.actor(67, [[md.label(p, SEL)] for p in PLACES])
    # countdown: 10 frames 3,3,3,2,2,2,1,1,1,GO; RaceWorld opens the start boost after frame 6
    md.raw(69, [[md.label(s, SEL)] for s in ('3', '2', '1', 'GO!')], [[(k // 3, 4) for k in range(9)] + [(3, 1)]])
    md.actor(70, [[]] + [menu(md, ['Start', 'More games', 'Sound', 'Help', 'About', 'Exit'], i) for i in range(6)])
    md.actor(71, [[]] + [menu(md, ['Attributes', 'Story', 'Cup', 'Time trial', 'Challenge', 'Tutorial'], i)
                         for i in range(6)])
    md.actor(72, [[md.label('KART RACING', SEL)]])
    md.actor(73, [[md.label('Sound on?  OK = yes, right soft key = no', dy=-30)]])
    md.actor(74, [[md.label('KART RACING', SEL)]], frames=8, ticks=5)
    md.actor(76, [[md.label('x%d' % (i + 1), SEL, 8, 8)] for i in range(3)])  # uses-left icon (com/Item)
    for m, s in ((77, 'Gold'), (78, 'Silver'), (79, 'Bronze')):  # idMaps 0..2: cup medals
        md.actor(m, [[md.label(s, SEL)]])
    md.write('md', [77, 78, 79])


def write_ks():
    ks = Context([])
    for i in range(24):
        ks.actor(i, [[] for _ in range(24)], frames=4, ticks=1)
    ks.actor(19, [[ks.box(12, 12, 0x806020)]] * 24, frames=4, ticks=1)
    ks.actor(22, [[ks.box(12, 12, 0xffe000)]] * 24, frames=4, ticks=1)
    for c in range(8):
        seqs = []
        for h in range(24):
            a = math.radians(15 * h)
            seqs.append([ks.box(14, 14, COLOURS[c]),
                         ks.box(4, 4, 0xff0000, int(round(8 * math.sin(a))), int(round(-8 * math.cos(a))))])
        ks.actor(28 + c, seqs, frames=1, ticks=1)
    objects = {10: (16, 0x00ffff), 11: (16, 0x00a000), 12: (12, 0xff00ff), 13: (10, 0xffff00)}
    for i in range(10, 27):
        size, rgb = objects.get(i, (12, 0xa0a0a0))
        ks.actor(36 + i - 10, [[ks.box(size, size, rgb)]], frames=1, ticks=1)
    for i in range(24, 28):  # phase sprites of thrown items (com/Item): a short run of frames
        ks.actor(i, [[ks.box(8, 8, 0xff8000)]] * 24, frames=6, ticks=1)
    ks.write('ks', [0, 0] + [28 + c for c in range(8)] + [36 + i for i in range(17)])


# ---- track maps -------------------------------------------------------------------------------------
# One loop for all six tracks: 40x40 cells (before the margin below) of 16 px, a centre line of path cells (9) with a road 3 cells to each
# side (0) and walls (1) elsewhere. West side x=4, a north-east diagonal (4,16)-(16,4), top y=4, east x=35,
# bottom y=35. Forks (10) at (26,4) and (35,28) give 3 segments per route. The start cell (5) and the direction
# RaceWorld.startDirs {0,0,6,6,4,1} gives (0 north, 1 north-east, 4 south, 6 west) differ per track; the grid
# slots are GameConstants.startPositions (behind the start) and startPositionsAlt (mirror: ahead of it).
SIZE = 40
LINE = ([(4, y) for y in range(35, 16, -1)] + [(4 + k, 16 - k) for k in range(13)] + [(x, 4) for x in range(17, 36)]
        + [(35, y) for y in range(5, 36)] + [(x, 35) for x in range(34, 4, -1)])
STARTS = [(4, 26), (4, 26), (24, 35), (24, 35), (35, 20), (11, 9)]
FORKS = [(26, 4), (35, 28)]
STARS = [(4, 20), (10, 10), (20, 4), (30, 4), (35, 12), (35, 24), (28, 35), (14, 35)]
BAGS = [(5, 30), (22, 5), (34, 32), (18, 34)]
PADS = [(4, 31), (31, 4), (35, 16), (10, 35)]
# all of it moved 6 cells in from the map's edges (SIZE 52): a trap thrown 96 px ahead (item kind 12) stays on the map
MARGIN = 6
SIZE += 2 * MARGIN
LINE, STARTS, FORKS, STARS, BAGS, PADS = ([(x + MARGIN, y + MARGIN) for x, y in l]
                                         for l in (LINE, STARTS, FORKS, STARS, BAGS, PADS))


def track_map(t):
    grid = [[1] * SIZE for _ in range(SIZE)]
    for x, y in LINE:
        for yy in range(y - 3, y + 4):
            for xx in range(x - 3, x + 4):
                grid[yy][xx] = 0
    for x, y in LINE:
        grid[y][x] = 9
    for x, y in FORKS:
        grid[y][x] = 10
    sx, sy = STARTS[t]
    grid[sy][sx] = 5
    cells = bytes(grid[y][x] for y in range(SIZE) for x in range(SIZE))

    def records(objs):
        out = b''.join(struct.pack('>8h', idmap, 0, x * 16 + 8, y * 16 + 8, 0, 0, 0, 1) for idmap, (x, y) in objs)
        return struct.pack('>h', len(objs)) + out
    layer0 = [(13, p) for p in STARS] + [(12, p) for p in BAGS]
    layer1 = [(10, p) for p in PADS]
    return struct.pack('>hh', SIZE, SIZE) + cells + records(layer0) + records(layer1)


# ---- everything -------------------------------------------------------------------------------------
IMAGES = {'m_numbers': (103, 28), 'm_numbers1': (80, 12), 'xingxing': (16, 16), 'm_karting_30': (16, 16),
          'xiaodian': (24, 4), 'm_karting_51': (16, 16), 'm_eneryline0': (105, 10), 'm_eneryline1': (15, 30),
          'gmenu': (16, 14), 'm_main_5': (36, 18), 'sound': (16, 16), 'm_karting_27': (198, 216),
          'story': (240, 320), 'last': (240, 320)}
# story character select (state 13): row strips locked / normal / selected, the cursor and the star
BANDS = {'m_karting_27': (0x505050, 0xC0C0C0, 0xFFD000), 'm_karting_30': (0xE00000,), 'xingxing': (0xFFD000,)}
SOUNDS = ['menu.mid', 'race0.mid', 'race1.mid', 'race2.mid', 'intro.mid']  # = GameConstants.soundFiles
MIDI = bytes.fromhex('4d546864000000060000000100604d54726b0000000400ff2f00')

if __name__ == '__main__':
    write('sin.bin', b''.join(struct.pack('>i', int(round(math.sin(math.radians(d)) * 65536))) for d in range(360)))
    write('imgs/filePacks.bin', b'\0\0\0\0')
    for name, (w, h) in IMAGES.items():
        write('imgs/%s.png' % name, png(w, h, BANDS.get(name, (0,))))
    for t in range(6):
        write('imgs/leve%d.png' % t, png(46, 47))
        write('map/%d.bin' % t, track_map(t))
    for s in SOUNDS:
        write('sounds/' + s, MIDI)
    write_md()
    write_ks()
