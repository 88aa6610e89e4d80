#!/usr/bin/env python3
"""Writes the game's resource files into src/main/resources: plain single-colour placeholder art,
the tables and texts, the fight scripts and short tones. Run from the project root:
python3 tools/resources.py (the files it writes are committed, so the build doesn't run it)."""
import math
import os
import struct
import zlib

OUT = os.path.join('src', 'main', 'resources')


def png(w, h, rgb):
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    rows = b''.join(b'\0' + bytes(rgb) * w for _ in range(h))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(rows, 9)) + chunk(b'IEND', b''))


def bank(frames):
    """ImageBank: u8 n, n s32 offsets, then the frames; frame k runs from offsets[k] to offsets[k+1]."""
    offsets = [0]
    for f in frames:
        offsets.append(offsets[-1] + len(f))
    return bytes([len(offsets)]) + b''.join(struct.pack('>i', o) for o in offsets) + b''.join(frames)


def text_list(strings):
    data = struct.pack('>H', len(strings))
    for s in strings:
        data += struct.pack('>H', len(s.encode('utf-8'))) + s.encode('utf-8')
    return data


def signed(*values):
    return struct.pack('>%db' % len(values), *values)


# Interpreter operands: a literal, or an index into one of the interpreter's tables.
def L(v): return (15, v)
def R(i): return (0, i)   # registers shared by all scripts
def Q(i): return (1, i)   # results of the arithmetic opcodes
def S(i): return (3, i)   # the actor's own stats


(END, CALL, RET, GOTO, COUNT, CLEAR, LOOP, ADD, SUB, MUL, DIV, MOD, EQ, LT, GT, LE, GE, AND, OR, XOR,
 ANDNOT, PACKNOT, SHL, SHR, RAND, JLE0, JGT0, SET, JRES, JMP, MOVE, ANIM, TYPE, HOLD, HIT, SPAWN,
 KILL) = range(1, 38)


def op(code, a=L(0), b=L(0)):
    return [code, a, b]


def stop(code, a=L(0), b=L(0)):
    """The same instruction with the stop flag: the actor's run ends after it for this frame."""
    return [-code, a, b]


def assemble(blocks):
    """Block list -> (starts, instructions); a string in a block is a label, usable as a jump operand."""
    starts, code = [0], b''
    for block in blocks:
        labels, n = {}, 0
        for item in block:
            if isinstance(item, str):
                labels[item] = n
            else:
                n += 1
        for item in block:
            if isinstance(item, str):
                continue
            code_, a, b = item
            a = L(labels[a]) if isinstance(a, str) else a
            b = L(labels[b]) if isinstance(b, str) else b
            code += struct.pack('>BBbB', b[1] & 0xFF, a[1] & 0xFF, code_, (b[0] << 4) | a[0])
        starts.append(starts[-1] + n)
    return starts, code


def hold(frames, code, a=L(0), b=L(0)):
    """Repeats one stopping instruction for the given number of frames."""
    return (op(COUNT, L(frames)), stop(code, a, b))


def block(*items):
    """Flattens items; each hold() gets its own label for its LOOP to jump back to."""
    out = []
    for item in items:
        if isinstance(item, tuple):
            label = 'hold%d' % len(out)
            out += [item[0], label, item[1], op(LOOP, label)]
        else:
            out.append(item)
    return out


def frame(x=0, front=0, back=0, attack=(0, 0, 0, 0), attack2=(0, 0, 0, 0), hurt=(0, 0, 0, 0),
          hurt2=(0, 0, 0, 0), y=0):
    return signed(x, front, back, *attack, *attack2, *hurt, *hurt2, y)


def sprite_map(sprites, pieces, frames, commands, palette, blocks):
    """SpriteMap: image bank of its sprites (frame 0 aside), then its tables as SpriteMap.readData reads them."""
    data = bytes([len(pieces)])
    cells = b''
    for cell_list in pieces:
        data += struct.pack('>hbb', len(cells) // 4, 0, 0)
        for sprite, x, y in cell_list:
            cells += struct.pack('>Bbbb', sprite, x, y, 0)
    data += struct.pack('>h', len(cells) // 4) + cells
    data += bytes([0])  # no piece ids
    data += struct.pack('>H', len(frames)) + b''.join(frames)
    data += signed(len(commands))
    for pattern, mask, state, target, action, cost in commands:
        data += struct.pack('>iibbbb', pattern, mask, state, target, action, cost)
    data += bytes(palette)
    starts, code = assemble(blocks)
    data += struct.pack('>H', len(blocks)) + b''.join(struct.pack('>h', s) for s in starts) + code
    return bank(sprites) + data


def sprite_list(count, art):
    return [png(*art[i]) if i in art else b'' for i in range(count)]


# ---- effects map '/0': blocks 0 hit landed, 1 hit turned aside, 2 hazard struck, 3 assist ----
EFFECT_ART = {1: (24, 24, (255, 240, 80)), 2: (24, 24, (160, 200, 255)), 3: (32, 32, (255, 150, 40)),
              4: (40, 40, (255, 215, 0)), 9: (24, 14, (120, 255, 255)), 10: (60, 100, (200, 230, 255))}
EFFECTS = sprite_map(
    sprite_list(18, EFFECT_ART),
    [[(1, -12, -12)], [(2, -12, -12)], [(3, -16, -16)], [(4, -20, -20)]],
    [frame() for _ in range(4)], [], [0] * 100,
    [block(op(SET, S(3), L(k)), hold(4, SET, S(3), L(k)), stop(KILL, L(-1))) for k in range(4)])

# ---- fighters '/1' to '/6': one set of frames, commands and scripts ----
BODY = (-20, -90, 40, 90)
IDLE, WALK, PUNCH, KICK, THROW, SPECIAL, HURT, DOWN, GUARD, CHARGE, SHOT, AIR = range(12)
FIGHTER_PIECES = [
    [(1, 0, -90)], [(2, 0, -88)], [(1, 0, -90), (4, 40, -74)], [(1, 0, -90), (5, 40, -42)],
    [(1, 0, -90), (4, 30, -80)], [(1, 0, -90), (6, 40, -84)], [(7, 0, -80)], [(8, -25, -24)],
    [(3, 5, -90)], [(10, -10, -100), (1, 0, -90)], [(9, 0, -7)], [(7, 0, -80)]]
FIGHTER_FRAMES = [
    frame(-20, 20, -20, hurt=BODY), frame(-20, 20, -20, hurt=BODY),
    frame(-20, 20, -20, attack=(20, -74, 36, 16), hurt=BODY),
    frame(-20, 20, -20, attack=(20, -42, 40, 18), hurt=BODY),
    frame(-20, 20, -20, hurt=BODY),
    frame(-20, 20, -20, attack=(20, -84, 50, 60), hurt=BODY),
    frame(-20, 20, -20, hurt=(-20, -80, 40, 80)), frame(-20, 20, -20, hurt=(-45, -24, 90, 24)),
    frame(-20, 20, -20, hurt=BODY), frame(-20, 20, -20, hurt=BODY),
    frame(-12, attack=(-12, -7, 24, 14)), frame(-20, 20, -20, hurt=(-20, -80, 40, 80))]
# command table: digits typed (newest in the low nibble), mask, block it starts from, block to enter,
# action 13 (enter) + 16 (clear the typed digits), gauge cost; longer commands first
COMMANDS = [(0x85, 0xFF, 0, 13, 29, 20), (0x65, 0xFF, 0, 10, 29, 0), (0x25, 0xFF, 0, 11, 29, 0),
            (0x5, 0xF, 0, 9, 29, 0)]
MOVES = [('5', '直拳'), ('65', '踢腿'), ('25', '飞镖'), ('85', '必杀 (耗气20)')]
# stats[13], the posture that the opponent's AI table reads: 0 idle, 1 back, 2 forward, 3 attack,
# 4 hurt, 5 guard, 7 air or down, 9 charge; column 6 means a projectile is coming
AI = [0] * 100
for row in (0, 1, 2):
    for col in range(10):
        AI[row * 10 + col] = 21 if col in (3, 6) else 20
for col in range(10):
    AI[50 + col] = 0 if col in (3, 6) else 22
    AI[90 + col] = 23

GO_IDLE = block(stop(GOTO, L(0)))


def attack(posture_frame, damage, reaction, frames, *extra):
    return block(op(SET, S(13), L(3)), op(SET, S(3), L(posture_frame)), op(HIT, L(damage), L(reaction)),
                 hold(frames, *(extra or (SET, S(3), L(posture_frame)))), op(HIT), stop(GOTO, L(0)))


def fall(landing):
    """Flies up and back, falls to the ground, then lies there."""
    return [op(SET, S(13), L(7)), op(SET, S(3), L(AIR)), op(HIT), hold(4, MOVE, L(-4), L(-8)),
            'down', stop(MOVE, L(-3), L(8)), op(LT, S(1), L(0)), op(JGT0, Q(6), 'down'),
            op(SET, S(1), L(0))] + landing


FIGHTER_BLOCKS = [
    # 0 idle
    block(op(SET, S(13), L(0)), op(SET, S(3), L(IDLE)), op(HIT), stop(GOTO, L(0))),
    # 1, 2 walk back and forward while 4 or 6 is held
    block(op(SET, S(13), L(1)), op(SET, S(3), L(WALK)), op(MOVE, L(-3)), stop(GOTO, L(0))),
    block(op(SET, S(13), L(2)), op(SET, S(3), L(WALK)), op(MOVE, L(4)), stop(GOTO, L(0))),
    # 3 getting up
    block(op(SET, S(13), L(7)), hold(4, SET, S(3), L(HURT)), stop(GOTO, L(0))),
    GO_IDLE,
    # 5 charging the gauge while 0 is held, up to 40
    block(op(SET, S(13), L(9)), op(SET, S(3), L(CHARGE)), op(LT, S(5), L(40)), op(JLE0, Q(6), 'full'),
          op(ADD, S(5), L(1)), op(SET, S(5), Q(0)), 'full', stop(GOTO, L(5))),
    # 6 struck
    block(op(SET, S(13), L(4)), op(SET, S(3), L(HURT)), op(HIT), hold(5, MOVE, L(-3)), stop(GOTO, L(0))),
    # 7 knocked out: falls and stays down
    block(*fall([stop(SET, S(3), L(DOWN))])),
    # 8 knocked down, or struck in the air: falls, lies, then gets up
    block(*fall([hold(10, SET, S(3), L(DOWN)), stop(GOTO, L(3))])),
    # 9 punch, 10 kick, 11 projectile throw, 12 the projectile, 13 special
    attack(PUNCH, 10, 6, 4),
    attack(KICK, 15, 8, 5),
    block(op(SET, S(13), L(3)), op(SET, S(3), L(THROW)), op(HIT), hold(3, SET, S(3), L(THROW)),
          op(SET, R(0), L(40)), op(SET, R(1), L(-60)), op(SPAWN, L(12)), hold(4, SET, S(3), L(THROW)),
          stop(GOTO, L(0))),
    block(op(SET, S(2), L(16)), op(SET, S(3), L(SHOT)), op(HIT, L(8), L(6)), op(COUNT, L(50)),
          'fly', stop(MOVE, L(6)), op(AND, S(2), L(64)), op(JGT0, Q(10), 'gone'), op(LOOP, 'fly'),
          'gone', stop(KILL, L(-1))),
    attack(SPECIAL, 30, 8, 6, MOVE, L(4)),
    GO_IDLE, GO_IDLE, GO_IDLE, GO_IDLE,
    # 18 guarding while 7 is held, 19 a hit turned aside
    block(op(SET, S(13), L(5)), op(SET, S(3), L(GUARD)), op(HIT), stop(GOTO, L(0))),
    block(op(SET, S(13), L(5)), op(SET, S(3), L(GUARD)), hold(4, MOVE, L(-2)), stop(GOTO, L(0))),
    # 20 AI: far (stats[14] > 70) walk up, one time in 31 throw, now and then charge; near, one
    # time in 6 attack (special one time in 4 when the gauge allows), else wait
    block(op(GT, S(14), L(70)), op(JGT0, Q(7), 'far'),
          op(RAND, L(0), L(5)), op(JGT0, Q(17), 'wait'),
          op(GE, S(5), L(20)), op(JLE0, Q(9), 'normal'), op(AND, S(14), L(3)), op(JGT0, Q(10), 'normal'),
          op(TYPE, L(8)), op(TYPE, L(5)), stop(RET, L(0), L(-1)),
          'normal', op(AND, S(15), L(1)), op(JGT0, Q(10), 'kick'), op(TYPE, L(5)), stop(RET, L(0), L(-1)),
          'kick', op(TYPE, L(6)), op(TYPE, L(5)), stop(RET, L(0), L(-1)),
          'wait', op(HOLD, L(-1)), stop(RET, L(0), L(-1)),
          'far', op(RAND, L(0), L(30)), op(JLE0, Q(17), 'throw'), op(LT, S(5), L(20)), op(JLE0, Q(6), 'walk'),
          op(LT, S(15), L(4)), op(JGT0, Q(6), 'charge'),
          'walk', op(HOLD, L(6)), stop(RET, L(0), L(-1)),
          'throw', op(TYPE, L(2)), op(TYPE, L(5)), stop(RET, L(0), L(-1)),
          'charge', op(HOLD, L(0)), stop(RET, L(0), L(-1))),
    # 21 AI: the player attacks or a projectile comes: guard one time in four
    block(op(AND, S(15), L(3)), op(JGT0, Q(10), 'no'), op(HOLD, L(7)), 'no', stop(RET, L(0), L(-1))),
    # 22 AI: stop guarding
    block(op(HOLD, L(-1)), stop(RET, L(0), L(-1))),
    # 23 AI: stop charging when full or near
    block(op(GE, S(5), L(40)), op(JGT0, Q(9), 'stop'), op(GT, S(14), L(70)), op(JGT0, Q(7), 'keep'),
          'stop', op(HOLD, L(-1)), 'keep', stop(RET, L(0), L(-1))),
]

FIGHTER_COLOURS = [(200, 40, 40), (40, 110, 210), (60, 160, 60), (170, 90, 200), (220, 150, 30),
                   (90, 90, 90)]
SPRITE_COUNTS = [94, 114, 84, 102, 107, 115]


def shade(rgb, f):
    return tuple(min(255, int(c * f)) for c in rgb)


def fighter(n):
    c = FIGHTER_COLOURS[n]
    art = {1: (40, 90, c), 2: (40, 88, shade(c, 1.2)), 3: (30, 90, shade(c, 0.7)), 4: (36, 12, shade(c, 1.4)),
           5: (40, 14, shade(c, 1.4)), 6: (50, 60, shade(c, 1.5)), 7: (40, 80, shade(c, 0.6)),
           8: (90, 24, shade(c, 0.5))}
    return sprite_map(sprite_list(SPRITE_COUNTS[n], art), FIGHTER_PIECES, FIGHTER_FRAMES, COMMANDS, AI,
                      FIGHTER_BLOCKS)


# ---- stages '/a' '/b' '/c': picture, then an assist piece and a hazard ----
STAGE_BLOCKS = [
    # 0 assist piece (flags 1 drawn behind, 8 assist), 1 struck: goes away
    block(op(SET, S(2), L(9)), op(SET, S(3), L(0)), stop(GOTO, L(0))),
    block(op(SET, S(2), L(3)), op(SET, S(3), L(1)), hold(8, SET, S(3), L(1)), stop(KILL, L(-1))),
    # 2 hazard flying in from the side (stage 1), 3 hazard struck, 4 hazard dropping (stage 2)
    block(op(SET, S(2), L(0)), op(SET, S(3), L(2)), 'in', stop(MOVE, L(3), L(3)), op(LT, S(1), L(0)),
          op(JGT0, Q(6), 'in'), op(SET, S(1), L(0)), hold(40, SET, S(3), L(2)), stop(KILL, L(-1))),
    block(op(SET, S(2), L(2)), op(SET, S(3), L(3)), hold(6, SET, S(3), L(3)), stop(KILL, L(-1))),
    block(op(SET, S(2), L(0)), op(SET, S(3), L(2)), op(SET, S(1), L(-100)), 'in', stop(MOVE, L(0), L(5)),
          op(LT, S(1), L(0)), op(JGT0, Q(6), 'in'), op(SET, S(1), L(0)), hold(40, SET, S(3), L(2)),
          stop(KILL, L(-1))),
]
STAGE_COLOURS = [(120, 170, 110), (170, 140, 100), (110, 130, 170)]


def stage(n):
    art = {0: (176, 160, STAGE_COLOURS[n]), 1: (40, 70, (150, 30, 30)), 2: (40, 70, (255, 230, 120)),
           3: (28, 28, (110, 70, 40)), 4: (28, 28, (255, 255, 255))}
    return sprite_map(sprite_list((28, 29, 36)[n], art),
                      [[(1, -20, -70)], [(2, -20, -70)], [(3, -14, -28)], [(4, -14, -28)]],
                      [frame(hurt=(0, -100, 120, 100), hurt2=(-120, -100, 120, 100)), frame(),
                       frame(hurt=(-14, -28, 28, 28)), frame()], [], [0] * 100, STAGE_BLOCKS)


# ---- '/s': the 42 interface frames ----
UI = [(200, 10, (90, 60, 30)), (51, 64, (120, 80, 40)), (240, 3, (60, 40, 20)), (240, 3, (60, 40, 20))]
UI += [(80, 38, c) for c in FIGHTER_COLOURS]                                   # 4-9 portraits
UI += [(104, 12, (60, 60, 60)), (144, 54, (240, 240, 200))]                   # 10 health, 11 key glyphs
UI += [(64, 18, c) for c in [(220, 90, 90), (90, 150, 220), (230, 180, 60), (120, 200, 120),
                              (200, 120, 220), (150, 150, 150), (90, 200, 200), (230, 130, 50)]]  # 12-19
UI += [(100, 20, (250, 250, 250)), (100, 20, (250, 220, 220)), (60, 14, (200, 200, 200))]   # 20-22
UI += [(84, 8, (255, 255, 255)), (234, 43, (70, 50, 40))]                      # 23 digits, 24 row
UI += [(60, 16, shade((80, 160, 255), 0.6 + 0.1 * k)) for k in range(5)]      # 25-29 player gauge
UI += [(40, 5, (30, 30, 30)), (40, 5, (30, 30, 30))]                           # 30-31 gauge covers
UI += [(60, 16, shade((255, 120, 80), 0.6 + 0.1 * k)) for k in range(5)]      # 32-36 enemy gauge
UI += [(18, 22, (200, 60, 60)), (18, 22, (230, 90, 60)), (18, 22, (255, 120, 60))]   # 37-39 cursor
UI += [(200, 48, (180, 30, 30)), (160, 40, (230, 200, 120))]                   # 40-41 title

HELP = [
    '【按键】',
    '左软键: 确定; 战斗中开菜单',
    '右软键: 返回; 战斗中看出招',
    '2/8 或 上/下: 移动光标',
    '4/6 或 左/右: 帮助翻页',
    '5 或 确定键: 选择',
    '【战斗】',
    '按住 4: 后退',
    '按住 6: 前进',
    '按住 7: 防御',
    '按住 0: 聚气',
    '5: 直拳   6 5: 踢腿',
    '2 5: 飞镖',
    '8 5: 必杀, 耗气 20',
    '出招表见右软键',
    '【模式】',
    '自由切磋: 任选双方对战',
    '比武大会: 六人五轮,',
    '  每轮两局, 按积分排名',
    '  自由切磋两次后开放',
    '至尊擂台: 连胜五人守擂',
    '  三人夺冠后开放',
    '【场景】',
    '打中飞来的物品可回体力',
    '打中场边助阵物, 气满',
]


def main():
    os.makedirs(OUT, exist_ok=True)

    def write(name, data):
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(data)

    write('l', bank([png(177, 77, (200, 30, 30)), png(123, 127, (40, 40, 40))]))
    spawns = [(0, 1, 1, 0, 0, 1), (2, 3, 1, 0, 0, 0), (0, 1, 2, 0, 0, 1), (4, 3, 2, 0, 0, 0), (0, 1, 3, 0, 0, 1)]
    moves = [s for n in range(6) for keys, name in MOVES for s in (keys, name)]
    write('r', bank([png(240, 320, (60, 20, 20))])
          + signed(48, 20, 48, 60, 48, 100, 48, 40, 48, 80, 48, 120) + signed(0, 30, 64, 80, 60, 70, 64)
          + bytes([len(spawns)]) + b''.join(signed(*s) for s in spawns)
          + text_list(HELP) + text_list(moves))
    write('s', bank([png(*f) for f in UI]))
    write('0', EFFECTS)
    for n in range(6):
        write(str(n + 1), fighter(n))
    for n in range(3):
        write('abc'[n], stage(n))
    for name, notes in (('a0', [60, 64, 67, 72, 67, 64, 62, 65]), ('a4', [60, 64, 67, 72]),
                        ('a5', [67, 63, 60, 55])):
        write(name, midi(notes))
    for name, hz, ms in (('a101', 220, 120), ('a102', 880, 80), ('a103', 660, 60)):
        write(name, wav(hz, ms))


def midi(notes):
    """Format 0 MIDI, one track: the notes in turn, a quarter note each."""
    track = b'\x00\xc0\x00'
    for n in notes:
        track += bytes([0, 0x90, n, 96, 96, 0x80, n, 0])
    track += b'\x00\xff\x2f\x00'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track


def wav(hz, ms, rate=8000):
    n = rate * ms // 1000
    samples = bytes(128 + int(90 * math.sin(2 * math.pi * hz * i / rate) * (1 - i / n)) for i in range(n))
    fmt = struct.pack('<HHIIHH', 1, 1, rate, rate, 1, 8)
    return (b'RIFF' + struct.pack('<I', 36 + n) + b'WAVEfmt ' + struct.pack('<I', 16) + fmt
            + b'data' + struct.pack('<I', n) + samples)


if __name__ == '__main__':
    main()
