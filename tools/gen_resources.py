#!/usr/bin/env python3
"""Writes the placeholder resources of 哪吒无双 into src/main/resources.

Run from the repo root:  python3 tools/gen_resources.py
Standard library only; the output is deterministic. All numbers are big-endian.
The art is blank one-colour PNGs; the data is the plainest form that the parsers read.
"""
import os, struct, zlib

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


# ---------------------------------------------------------------- building blocks
def shorts(*v):                      # s16 values (negatives and 0x8000+ both fine)
    return b''.join(struct.pack('>H', x & 0xFFFF) for x in v)

def short_table(rows):               # s16 ignored, then rows {s16 len, len x s16}; no empty row
    assert all(rows)
    return shorts(0) + b''.join(shorts(len(r), *r) for r in rows)

def string_table(strings):           # s16 ignored, s16 count, count x {s16 byteLen, UTF-8}
    out = shorts(0, len(strings))
    for s in strings:
        b = s.encode('utf-8')
        out += shorts(len(b)) + b
    return out

def packed(entries):                 # s32 N, N x s32 size, the entries back to back
    return struct.pack('>i', len(entries)) + b''.join(struct.pack('>i', len(e)) for e in entries) + b''.join(entries)

def png(w, h, rgb):                  # one-colour 8-bit RGB PNG
    def chunk(tag, data):
        return struct.pack('>I', len(data)) + tag + data + struct.pack('>I', zlib.crc32(tag + data))
    row = b'\0' + bytes([rgb >> 16, rgb >> 8 & 255, rgb & 255]) * w
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(row * h, 9)) + chunk(b'IEND', b''))

def col(rgb):                        # a colour as the two shorts (hi, lo) of combineShorts
    return [rgb >> 16, rgb & 0xFFFF]

def wml(size, modules, composites, frames, seqs):
    """LevelData.readAnimation: size=(w,h); modules=[(x,y,w,h)] (one group); composites=[[(module,dx,dy,flags)]];
    frames=[(composite, duration)]; seqs=[(firstFrame, lastFrame)]. Parts use layer 0 (flags 0)."""
    b = shorts(0, 0) + bytes([1]) + shorts(*size)                        # version, UTF "", 1 header pair
    b += shorts(len(frames)) + b''.join(shorts(c) + bytes([d]) + shorts(0, 0) for c, d in frames)
    b += shorts(4 * sum(map(len, composites)), len(composites))          # itemLength, composite count
    for parts in composites:
        b += shorts(len(parts)) + b''.join(shorts(m, x, y) + bytes([f]) for m, x, y, f in parts)
    b += shorts(len(modules)) + bytes([1]) + shorts(len(modules)) + b''.join(shorts(*m) for m in modules)
    b += shorts(0, 0, 0, 0)                                              # the 4 skipped record lists
    return b + shorts(len(seqs)) + b''.join(shorts(*s) for s in seqs)

def map_file(rows):                  # rows 1..n; row 0 = [0, adler32 hi, lo] is made here
    head, rest = shorts(0, 3, 0), short_table(rows)[2:]                  # s16 any, L0=3 (not summed), row0[0]
    return head + struct.pack('>I', zlib.adler32(head[0:2] + head[4:6] + rest)) + rest

FILES = {}
def put(path, data):
    FILES[path] = data


# ---------------------------------------------------------------- UI sheet images (/uii.dat + /ui.dat)
SHEETS = [(50, 7, 0xFFFFFF),    # 0 digit strip: level/score numbers (sprites 155, 170, 171)
          (60, 4, 0xE02020),    # 1 HP bar (sprite 13, drawn whole and clipped)
          (55, 3, 0x3060E0),    # 2 MP/rage bar (sprite 14)
          (16, 16, 0x40A040),   # 3 GameHud iconAttack, "ok" soft key, skill icons
          (20, 20, 0xA03030),   # 4 GameHud iconDefend, "back" soft key
          (80, 32, 0x6A5A48),   # 5 frames: skill slots, HUD panels, loading-bar caps
          (20, 16, 0xC8A040),   # 6 GameHud iconHome (must be real: any dialog draws it)
          (16, 16, 0xD03040),   # 7 HP potion icon
          (16, 16, 0x3050D0)]   # 8 rage potion icon
put('uii.dat', string_table(['/u/%d.png' % i for i in range(len(SHEETS))]))
put('ui.dat', packed([png(*s) for s in SHEETS]))

# ---------------------------------------------------------------- /lin.link sprite table, row = sprite id
# [x, y, w, h, sheet, 0x00FF] = region of a sheet; [colHi, colLo, w, h, 0, a] = solid w x h (alpha a-1, 0 = opaque)
LIN = [[0, 0, 1, 1, 0, 1] for _ in range(220)]           # default: solid 1x1, transparent
def region(ids, sheet, w, h):
    for i in ids:
        LIN[i] = [0, 0, w, h, sheet, 0xFF]
def solid(i, rgb, w, h, a):
    LIN[i] = col(rgb) + [w, h, 0, a]
region([13], 1, 60, 4)                                    # HP bar   } getSpriteImage-direct rows:
region([14], 2, 55, 3)                                    # MP bar   } their sheet must be loaded
region([155, 170, 171], 0, 50, 7)                         # digit strips
region([16, 17], 5, 9, 9)                                 # loading-bar caps
region([139], 5, 12, 9); region([146], 5, 70, 14); region([148], 5, 74, 10)  # HUD level / HP / XP frames
region([141], 5, 22, 22)                                  # skill and quick-item slot frame
region(range(118, 123), 3, 16, 16)                        # skill icons (skillTable[s][5], skill page)
region([160], 7, 16, 16); region([161], 8, 16, 16); region([162], 5, 16, 16)  # item icons (itemStats[i][3])
region([184], 3, 16, 12); region([185], 4, 16, 12)        # menu soft keys "ok" / "back" ([2],[3] read directly)
solid(18, 0x101020, 32, 32, 0xA0)                         # tiled panel backdrop (getImage)
for i, a in zip(range(84, 89), (0x50, 0xA0, 0xA0, 0xD0, 0)):
    solid(i, 0, 32, 32, a)                                # fade overlays 88 -> 84; 85 also the text band
solid(154, 0, 18, 18, 0x80)                               # skill cool-down overlay
put('lin.link', short_table(LIN))

# ---------------------------------------------------------------- texts
TIPS = ['提示：连续按攻击键可以打出连击。', '提示：怒气不足时无法施放技能。',
        '提示：按1、3键可以快速使用药品。', '提示：强化石可以在菜单中强化属性。',
        '提示：消灭所有敌人后才能前往下一处。']
put('indexString.dat', string_table(TIPS))
put('help.dat', string_table(['【操作说明】', '方向键或2、4、6、8：移动', '5键或确定键：攻击，连按可连击',
                              '7、9、*、0、#：施放技能', '1、3：使用快捷药品', '左软键：打开菜单',
                              '右软键：返回', '【技能】', '技能随等级提升而习得，施放需要消耗法力，',
                              '施放后需要冷却一段时间。', '【物品】', '击败敌人会掉落物品，走过去即可拾取。',
                              '药品可以在菜单的物品中使用，也可以按1、3键快速使用。', '【强化】',
                              '攻击石、防御石、生命石、暴击石可以在菜单的强化中提升对应属性。',
                              '【存档】', '在菜单中选择保存，或在存档点保存进度。', '【关卡】',
                              '消灭地图上所有敌人后才能前往下一处，通关后会显示评价。',
                              '【游戏目标】', '消灭妖魔，收集仙丹，保卫陈塘关！']))

# d.dat #21 info texts, GameData.getInfoText(id); the ids the code uses get real texts
SKILLS = ['火尖枪', '乾坤圈', '混天绫', '风火轮', '三头六臂']
ITEMS = ['铜钱', '灵珠', '小还丹', '聚气丹', '大还丹', '大聚气丹', '攻击石', '防御石', '生命石', '暴击石', '仙丹']
INFO = {87: '攻击：提升普通攻击和技能的伤害。', 88: '防御：减少受到的伤害。', 89: '生命：提高生命上限。',
        90: '暴击：提高攻击时的暴击几率。', 108: '还有敌人没有消灭，不能离开！',
        110: '领悟了新的群攻技能！', 111: '领悟了新的辅助技能！', 112: '领悟了新的攻击技能！',
        113: '技能冷却中，请稍候。', 114: '敌人已全部消灭，快去下一处吧！', 120: '怒气不足，无法施放！',
        121: '生命不足，无法施放！', 122: '菜单', 123: '返回', 124: '读取进度', 125: '是否保存当前进度？',
        126: '无存档', 127: '保存进度', 128: '是否保存当前进度？', 129: '空存档',
        131: '强化石已有10个，可在菜单中强化属性！', 135: '恭喜通关', 136: '天下太平', 137: '感谢游玩',
        138: '右键返回菜单', 139: '菜单', 140: '确定', 141: '返回', 142: '选择', 144: '已强化到上限！',
        145: '强化成功！', 146: '没有', 147: '，无法强化！', 148: '物品已丢弃。', 149: '攻击力提升',
        150: '防御力提升', 151: '生命上限提升', 152: '暴击率提升', 157: '该物品不能直接使用。',
        158: '是否前往强化属性？', 170: '愿助你一臂之力！', 171: '消耗', 172: '个', 177: '是否原地复活？',
        195: '存档位已满，请先删除一个存档。',
        185: '生命恢复', 186: '怒气恢复', 187: '获得物品', 188: '等级提升！', 189: '技能已解锁！'}
SKILL_TEXT = ['向前突刺，消耗10点怒气。', '掷出乾坤圈打击敌人，消耗15点怒气。', '挥舞混天绫横扫四周，10级习得。',
              '踏风火轮疾行冲撞，20级习得。', '现出法相横扫群敌，25级习得。']
for s, t in enumerate(SKILL_TEXT):
    INFO[180 + s] = SKILLS[s] + '：' + t                  # skillTable[s][52]
ITEM_TEXT = ['通用的钱币。', '哪吒的本源灵珠。', '恢复30%生命，按1键快速使用。', '恢复30%怒气，按3键快速使用。',
             '恢复60%生命。', '恢复60%怒气。', '可在菜单中强化攻击。', '可在菜单中强化防御。',
             '可在菜单中强化生命。', '可在菜单中强化暴击。', '关卡中收集，计入过关评价。']
for i, t in enumerate(ITEM_TEXT):
    INFO[200 + i] = ITEMS[i] + '：' + t                   # itemStats[id-1][15]

REGIONS = ['东海', '乾元山', '翠屏山', '骷髅山', '龙宫', '西岐', '朝歌', '万仙阵', '封神台']
MAP_NAMES = [REGIONS[n // 7] + str(n % 7 + 1) for n in range(62)] + ['陈塘关']  # map id n+1; StageResult drops the digit

# ---------------------------------------------------------------- d.dat tables
DUMMY = [[0]]
def item(iid, usable=0, kind=0, icon=162, hp=0, mp=0, float_text=0):   # itemStats row (44 columns)
    r = [0] * 44
    r[0], r[1], r[2], r[3], r[4], r[9] = 100 + iid, usable, kind, icon, 30, 1   # name, usable, kind, icon, cool-down, cast time
    r[8], r[10], r[15] = 0, -1, 199 + iid                                       # cast (not -1), no required item, text
    r[21], r[23], r[24] = (4 if hp or mp else -1), hp, mp                       # effect 4 = heal % hp/mp
    r[27] = r[28] = r[29] = r[32] = -1                                          # no effect sprite, no summon
    r[41] = float_text                                                          # costTable row shown on use
    return r
ITEM_ROWS = [item(1), item(2), item(3, 2, 1, 160, hp=30, float_text=1), item(4, 2, 1, 161, mp=30, float_text=2),
             item(5, 2, 1, 160, hp=60, float_text=1), item(6, 2, 1, 161, mp=60, float_text=2)]
ITEM_ROWS += [item(i, 2, 2) for i in range(7, 11)] + [item(11)]
ITEM_ROWS += [[101] + [0] * 43 for _ in range(32 - len(ITEM_ROWS))]            # padding rows up to 32

def skill(s, kind, level, cooldown, mp):               # skillTable row (54 columns)
    r = [-1] * 54
    r[0], r[1], r[2], r[3], r[4], r[5], r[6], r[7] = s + 1, 0, 0, kind, 0, 118 + s, level, 0
    r[8], r[9], r[11], r[12], r[16], r[19] = cooldown, 0, mp, 0, 7, 0   # cool-down s, mp cost, caster action 7
    r[39], r[42], r[47], r[48], r[49], r[50], r[51] = 0, 0, 0, 0, 0, 0, 0  # no summon, immediate, effect layer/scale
    r[52], r[53] = 180 + s, 100                        # description text, success %
    return r

# Tables that the stage, save and story data add rows to (filled in their sections below, encoded at the end)
SCRIPTS = {}        # 22 scriptTable: script id -> row (28 shorts: [id, step values k=1..26, [27]]); id = row index + 1
CHOREO = []         # 23 moveSequences: actor moves [id, ...]
COMMANDS = []       # 24 commandTable: script commands [id 20001.., op, args...]
REMAP = {}          # 25 remap: sprite id 101..599 -> row [id, real sprite]
SPRITE_IMAGES = {}  # 19 stageTable: sprite id 101..599 -> row of image codes per layer
MONSTER_IMAGES = {} # 27 monsterRanges: sprite id 600..999 -> row of image codes per layer
DOORS = []          # 26 skillList: doors [rawMapObjectId, invisible, targetMap, spawnUnit or -1]
TRIGGERS = {}       # 29 npcList: tile type T (>= 2) -> row at index T-2 [x, scriptId...]
STAGES = [[1]]      # 41 questTable: stage = ordered map ids
MAP63_SPAWNS = [[5001, 228, 168, 0, 0]]     # map 63 row 6: (id, x, y, w, h); 5001 = player spawn
MAP63_TILES = {}    # map 63: (col, row) -> tile type (>= 2 runs TRIGGERS[type])

def by_index(d, first, fill):       # dict {key: row} -> rows for keys first..max, gaps filled with `fill`
    return [d.get(k, fill) for k in range(first, max(d) + 1)] if d else DUMMY

ATTACK_STEPS = 4                                       # animation frames per combo stage of /mo/0.wml
TABLES = [
    [[1, 0, 8, 12, 3, 90, 120, 50, 0, 0, 0, 0, 1, 1, 4, 8, 0, 5, 5]],   # 0 tiers[0]: player level 1 stats
    DUMMY, DUMMY, DUMMY, DUMMY,                                          # 1-4 monster stat sets
    [[0, 4, 4, 8, 8, 12, 12, 16, 16, 20]],                               # 5 petTable: combo step windows of sprite 0
    [[0, 0, 0, 1, 1, 3, 2, 3, 0] + [4] * 6 + [5, 6, 7, 8, 9, 0, 0]],     # 6 iconTable: sprite 0, flip 0, action 0..19 -> sequence
    [[1] + [0] * 10],                                                    # 7 sceneTable: sprite 0 layer 0 -> /mo/1.png
    DUMMY,                                                               # 8 never read
    DUMMY,                                                               # 9 parsed and discarded
    DUMMY,                                                               # 10 unitTable: unit placement
    [[1 if k % ATTACK_STEPS == 1 else 0, 0, 0, 0, 0, 10 * (k // ATTACK_STEPS)] for k in range(5 * ATTACK_STEPS)],  # 11 extraTable: hit per attack step
    DUMMY,                                                               # 12 effectRanges
    [[0]] * 30,                                                          # 13 effect groups (4, 8, 29 are spawned)
    ITEMS,                                                               # 14 itemNames: item names (string table)
    ITEM_ROWS,                                                           # 15 itemStats: item id k = row k-1
    [[0, 100]],                                                          # 16 drop weights: nothing drops
    [[185], [186]] + [[187]] * 11 + [[188], [189]],                      # 17 costTable: float-text rows 1..15
    [col(0x1E3A1E) + [0, 0, 0, 1, 0, 0, 0, 0] for _ in range(63)],       # 18 hitTable per map: colour, type, level, script 0
    DUMMY,                                                               # 19 stageTable: images of sprites 101-599
    DUMMY,                                                               # 20 dropTable: quests
    None,                                                                # 21 info texts (built at the end from INFO)
    None, None, None, None, None, DUMMY,                                 # 22 scripts, 23 choreography, 24 commands, 25 remap, 26 doors (built at the end), 27 images 600-999
    MAP_NAMES,                                                           # 28 textTable: map names (string table)
    None, DUMMY,                                                         # 29 npcList triggers (built at the end), 30 ruleTable
    [[0]],                                                               # 31 pageSets: no buff sets
    [skill(0, 1, 1, 3, 10), skill(1, 1, 1, 5, 15), skill(2, 4, 10, 8, 25),
     skill(3, 5, 20, 12, 35), skill(4, 1, 25, 20, 50)],                  # 32 skillTable: the 5 hero skills
    DUMMY,                                                               # 33 levelStats per camp
    [[0]],                                                               # 34 classTable: row 0 for the player
    DUMMY, DUMMY, DUMMY, DUMMY,                                          # 35 projectiles, 36/37 monster skill lists, 38 discarded
    packed([]),                                                          # 39 AI rule sets (nested container)
    DUMMY,                                                               # 40 shopTable (unused)
    None,                                                                # 41 questTable (built at the end)
    DUMMY, DUMMY,                                                        # 42 spawn patterns, 43 area patterns
    packed([string_table(['~'])]),                                       # 44 NPC chatter: "~" = off
    ['攻击', '防御', '生命', '暴击', '[可强化]'],                          # 45 upgradeLabels: enhancement labels (+ prefix)
    DUMMY,                                                               # 46 skillChances (no hit uses them)
    [[63, 63]],                                                          # 47 soundTable: map 63 loads /c63.dat
    DUMMY, DUMMY, DUMMY]                                                 # 48 mapNodes, 49 growthTable, 50 tiers[5]

# ---------------------------------------------------------------- panels /s/70x.bg (short table of draw commands)
def panel(fill, border, inner=None):          # opcode 2 = fill, 1 = rect; -1 = "to the far edge"
    rows = [[2, 0, 0, -1, -1] + col(fill), [1, 0, 0, -1, -1] + col(border)]
    return short_table(rows + ([[1, 2, 2, -5, -5] + col(inner)] if inner else []))
for n, p in {701: (0x2A1A10, 0xC8A040, 0x7A5A30),   # loading screen, save list, menus
             702: (0x102040, 0x80A0D0, None),       # message box (help, about)
             703: (0xC8A040, 0x806020, None),       # slider thumb
             704: (0x303030, 0x808080, None),       # slider track
             705: (0x101830, 0xE0E0E0, 0x506080),   # dialogue box
             709: (0x303030, 0xA0A0A0, None),       # nested box (opcode 18)
             711: (0x202020, 0xC8A040, None)}.items():  # box 7026
    put('s/%d.bg' % n, panel(*p))

# ---------------------------------------------------------------- menu pictures and UI animations
for n, (w, h, c) in {1: (200, 40, 0x404080),    # "music?" banner (bottom of the prompt)
                     2: (200, 100, 0xC03020),   # title (top of splash)
                     3: (160, 40, 0x806030),    # publisher line (under the title)
                     4: (160, 80, 0x603030),    # exit confirmation
                     5: (160, 80, 0x306030)}.items():  # more games
    put('uc/%d.png' % n, png(w, h, c))
put('uc/1101.png', png(64, 32, 0xE0C040))       # intro layer 0
put('uc/1104.png', png(16, 16, 0xE0C040))       # menu-button layer 0: the selection marker
put('uc/1000.wml', wml((64, 32), [(0, 0, 64, 32)], [[(0, 0, 0, 0)]], [(0, 8)] * 3, [(0, 2)]))  # intro: 27 ticks, ~2.4 s, ends
put('uc/1001.wml', wml((136, 16), [(0, 0, 16, 16)], [[(0, 20 * i, 0, 0)] for i in range(7)],
                       [(i, 5) for i in range(7)], [(i, i) for i in range(7)]))  # menu: marker under entry 0..6

# ---------------------------------------------------------------- sounds /mu/ (GameData.musicStreams; BaseScreen.playSound)
def midi(notes):                     # Standard MIDI File, format 0, 96 ticks a quarter: one quarter note each
    ev = b''.join(bytes([0, 0x90, n, 100, 96, 0x80, n, 0]) for n in notes) + b'\0\xff\x2f\0'  # end of track
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(ev)) + ev

def wav(hz, ms, rate=8000):          # PCM WAV, mono 8-bit: a square-wave tone
    n = rate * ms // 1000 // 2 * 2
    data = bytes(160 if i * hz * 2 // rate % 2 else 96 for i in range(n))
    return b'RIFF' + struct.pack('<I4s4sIHHIIHH4sI', 36 + n, b'WAVE', b'fmt ', 16, 1, 1, rate, rate, 1, 8, b'data', n) + data
put('mu/2.mid', midi([60, 64, 67, 72]))        # sound 1: the menu music
put('mu/3.mid', midi([67, 64, 60]))            # sound 2
put('mu/12.wav', wav(440, 150))                # sound 6: a hit
put('mu/14.wav', wav(220, 150))                # sound 8: a hit

# ---------------------------------------------------------------- the hero /mo/0.wml (+ /mo/1.png via sceneTable[0][0])
put('mo/1.png', png(24, 40, 0xE04030))
HERO_MODULES = [(0, 0, 24, 40), (0, 0, 20, 4), (0, 0, 24, 12)]          # body, spear, fallen
HERO_COMPOSITES = [[(0, 0, 0, 0)], [(0, 0, 1, 0)], [(0, 0, 0, 0), (1, 22, 16, 0)],
                   [(0, 0, 0, 0), (1, 16, 12, 0)], [(2, 0, 28, 0)]]      # stand, bob, strike, wind-up, fallen
HERO_FRAMES = [(0, 3), (1, 3), (1, 1), (0, 1), (1, 2), (4, 8), (3, 1), (2, 2)]  # idle, walk, hurt, fallen, cast
HERO_FRAMES += [(3, 0), (2, 1), (2, 1), (0, 0)] * 5                      # 5 attack stages x 4 steps (frames 8..27)
HERO_SEQS = [(0, 1), (2, 3), (4, 4), (5, 5), (6, 7)] + [(8, 8 + ATTACK_STEPS * (k + 1) - 1) for k in range(5)]
put('mo/0.wml', wml((24, 40), HERO_MODULES, HERO_COMPOSITES, HERO_FRAMES, HERO_SEQS))
# seq 0 idle, 1 walk, 2 hurt, 3 death/knock-down, 4 cast, 5..9 combo stage 0..4 (same start, growing end)

# ---------------------------------------------------------------- new game: hub map 63, hero, HUD, in-game menu
TABLES[0][0][2:4] = [40, 50]                       # level 1 attack: one stone (+2 %) raises it by 1
put('s/da62.dat', string_table(['199第一次强化成功！收集更多强化石，属性还能继续提升。']))  # the first upgrade (dialogue 10062)


# ---------------------------------------------------------------- save points
# adds scripts 1-2, commands 20001-20002 and tile type 2
SCRIPTS[1] = [1, 20001] + [0] * 26             # save point: command 31, the save prompt 9003
SCRIPTS[2] = [2, 20002] + [0] * 26             # silent save: command 30 (no tile; queued by a script)
COMMANDS += [[20001, 31], [20002, 30]]
TRIGGERS[2] = [0, 1]                            # tile type 2 runs script 1
MAP63_TILES[(2, 3)] = 2                         # map 63 save point: row 3, col 2


# ---------------------------------------------------------------- the stage
# adds script 10, command 20010, trigger 65 and sprites 105-108, 110, 601, 602, 650
# Stage 0 = maps 2, 3 (not map 1: resetMapCache keeps "map1" and loadMapResources skips it, so a retry would not
# bring map 1's enemies back). Door 105 in map 63 -> map 2 -> door 106 -> map 3, whose clear script 10 shows the
# stage result (command 97); door 107 leads from map 3 back to map 2 and door 108 from map 2 back to map 63.
STAGES[:] = [[2, 3]]
for n in (105, 106, 107, 108):
    REMAP[n] = [n, 105]                         # real sprite 105 = a door (kind 11): /mo/105.wml, /mo/105.png
REMAP[110] = [110, 110]                         # loot lying on the ground (itemStats column 38)
SPRITE_IMAGES.update({105: [105], 110: [110]})
MONSTER_IMAGES.update({601: [601], 602: [602], 650: [650]})   # grunt, archer, arrow
DOORS += [[5105, 0, 2, -1], [5106, 0, 3, -1], [5107, 0, 2, -1], [5108, 0, 63, -1]]  # raw id, hidden, map, spawn
MAP63_SPAWNS.append([5105, 432, 150, 1, 0])     # the way in: right edge of map 63 (door box cols 27-28, rows 11-12)
def stage_map(spawns, cols=30, rows=16):        # walled room, floor m0 / wall m1 from /c63.dat (still loaded)
    tiles = sum(([1, 0, 100] if c in (0, cols - 1) or r in (0, rows - 1) else [0, 0, 0]
                 for r in range(rows) for c in range(cols)), [])
    return map_file([[0, 2, 16, 16, cols, rows] + tiles, [0, 0], [0, 0], [0, 0], [0, 0], [0, 3] + sum(spawns, []), [0, 0]])
put('d/2.map', stage_map([[5001, 40, 110, 0, 0], [5108, 18, 20, 1, 0], [5106, 440, 90, 1, 0],
                          [6601, 220, 100, 1, 0], [6601, 320, 150, 1, 0]]))
put('d/3.map', stage_map([[5001, 40, 110, 0, 0], [5107, 18, 20, 1, 0], [6601, 260, 90, 1, 0], [6602, 380, 150, 1, 0]]))
TABLES[18][2] = TABLES[18][2][:9] + [10]       # hitTable: map 3's clear script
SCRIPTS[10] = [10, 20010] + [0] * 25 + [-1]     # repeatable (a retry shows the result again)
COMMANDS.append([20010, 97, 3])                 # stage result when map 3 is clear
def unit_wml(w, h):     # seq 0 idle, 1 walk, 2 hurt, 3 death, 4 attack (6 ticks; a shot leaves at tick 2)
    return wml((w, h), [(0, 0, w, h)], [[(0, 0, 0, 0)], [(0, 2, 0, 0)]],
               [(0, 3), (1, 2), (0, 2), (1, 2), (1, 8), (1, 1), (0, 1), (1, 1)], [(0, 0), (1, 2), (3, 3), (4, 4), (5, 7)])
for n, (w, h, c) in {105: (24, 32, 0x805020), 110: (12, 12, 0xE0D040), 601: (20, 32, 0x30A040),
                     602: (20, 32, 0x8040A0), 650: (12, 4, 0xF0F0F0)}.items():
    put('mo/%d.wml' % n, unit_wml(w, h)); put('mo/%d.png' % n, png(w, h, c))
TABLES[6] = TABLES[6] + [[n, 0] + ([0, 1, 1, 3, 2, 2, 0] + [4] * 11 + [0, 0] if n > 600 else [0] * 20)
                         for n in (105, 110, 601, 602)]   # iconTable: action 0..19 -> sequence
TABLES[10] = [[2], [6601, 1, 1, 1, 601, 1, 0, 0, 0, 0, 0, 0, 0],   # unitTable: per map, typeId 6000+sprite:
              [3], [6601, 1, 1, 1, 601, 1, 0, 0, 0, 0, 0, 0, 0],   # level, tier set, camp, sprite, class row, ...
              [6602, 1, 2, 1, 602, 1, 0, 0, 0, 0, 0, 0, 0]]
def tier(atk, hp, rng, sight, reach, chance, exp, stun):            # getTierRow(level, set), 32 columns
    r = [1, 0, atk, atk + 4, 0, hp, 20, 2, 2, 0, rng, 5] + [0] * 20
    r[15], r[17], r[20], r[21], r[23], r[29], r[30], r[31] = 3, 4, sight, reach, 1, chance, exp, stun
    return r                                    # [15]/[17] top speed, [23] team 1, [29] attack %, [30] exp
TABLES[1], TABLES[2] = [tier(6, 200, 1, 120, 16, 60, 10, 10)], [tier(5, 120, 2, 160, 120, 80, 15, 0)]
TABLES[33] = [[1] + [0] * 34]                   # levelStats camp 1: no scaling
TABLES[34] = TABLES[34] + [[0, 0]]              # classTable row 1: no knock-down shift
TABLES[35] = [[602, 650, 2, -12, 10, 0, 10, 8, 20, -1, 0, 0, 0]]  # weaponTable: 602 shoots 650 at tick 2
TABLES[16] = [[3, 40, 4, 30, 7, 31], [11, 50, 7, 30, 0, 21]]  # drops per tier (item, % of 101): tier 1 a potion
for i in (3, 4):                                # or a stone, tier 2 the elixir (counted), a stone or nothing
    ITEM_ROWS[i - 1][38] = 110                  # potions drop to the ground; stones and the elixir go into the bag
TRIGGERS[65] = [0]                              # npcList row 63 = getNpc(64), queued by a drop into the bag: no script
L1 = TABLES[0][0]                               # tiers[0]: levels 2..30, exp 100*(L-1) to reach L
TABLES[0] = [L1] + [[L, 0, L1[2] + 4 * (L - 1), L1[3] + 5 * (L - 1), L1[4] + L - 1, L1[5], L1[6] + 20 * (L - 1),
                     L1[7] + 5 * (L - 1), 0, 0, 100 * (L - 1)] + L1[11:] for L in range(2, 31)]
# skills hit through a buff: an area around the hero (cols 20-26), menuTable pattern 0, buff set 1 level s+1
for s, r in enumerate(TABLES[32][:5]):
    r[20], r[21], r[22], r[23], r[25], r[26], r[31], r[32], r[33] = 1, 80, 160, 5, 2, 1, 0, 1, s + 1
def buff(damage=0, heal=0):                     # pageSets page (29 columns): [2] seconds, [10] damage, [17] heal %
    r = [0] * 29
    r[2], r[10], r[17] = 1, damage, heal
    return r
TABLES[31] = [[2], [5]] + [buff(d) for d in (20, 30, 40, 60, 80)] + [[1], buff(heal=30)]
TABLES[43] = [[0, 0, 0, 0, 0, 2, 1, 40, 40]]    # area pattern 0: the unit hit itself
# AI rules of camp 1: below 50 % HP, 30 % chance per check to cast monster skill 9 (row 5) on itself: heal 30 %
HEAL = skill(5, 9, 1, 10, 5)                    # level 1, cool-down 10, 5 MP; area around the caster, itself only
HEAL[20], HEAL[21], HEAL[22], HEAL[23], HEAL[25], HEAL[26], HEAL[31], HEAL[32], HEAL[33] = 1, 40, 40, 1, 4, 1, 0, 2, 1
TABLES[32] = TABLES[32] + [HEAL]
TABLES[36], TABLES[37] = [[5]], [[1]]           # monster skill list 1 starts at skillTable row 5; camp 1 uses list 1
TABLES[39] = packed([short_table([[5, 50, 1, 0, 30, 1, 0, 1, 9, -1, -1]])])  # [trigger, value, mode, hp, %, target, _, (kind, value)..]


# ---------------------------------------------------------------- scripts and story
# adds scripts 30-34 and 42-46, commands 20051-20063, tile types 10-17 and sprite 121
def script(sid, steps, after=0):                # scriptTable row: steps {k: value}; k 2,4,7.. = dialogue da<value>
    r = [sid] + [0] * 27
    for k, v in steps.items():
        r[k] = v
    r[27] = after                               # -1 repeatable, 0 once, >0 after that script
    return r
SCRIPTS.update({30: script(30, {2: 30}),                        # dialogue /s/da30.dat
                31: script(31, {1: 20051}, -1),                 # repeatable: float text
                32: script(32, {1: 20052, 3: 32, 5: 20053}),    # cut-scene: camera pan, walks, camera back
                33: script(33, {1: 20054}), 34: script(34, {1: 20055}),  # accept / complete quest 2
                42: script(42, {1: 20056}), 43: script(43, {1: 20057}, 42),  # 42 opens node 8, then the world map
                44: script(44, {1: 20058}),                     # tutorial prompt
                45: script(45, {1: 20061, 3: 20060}),           # marquee, then fade + story text + back to map 63
                46: script(46, {1: 20062})})                    # map 50's clear script: ending once boss 6601 is dead
COMMANDS += [[20051, 35, 3],                    # float text (costTable row 3)
             [20052, 9, 168, 330, 5, 0], [20053, 10, 0, 0, 0, 1],  # camera to centre (168,330), hold 5; release
             [20054, 3, 2], [20055, 4, 2], [20056, 33], [20057, 36],  # quest 2 accepted / done; no-op; world map
             [20058, 38, 18, 2, 306, 0, 20059], [20059, 35, 4],  # prompt: Fire x2, text 306, then command 20059
             [20060, 12, 304, 63], [20061, 13, 305],   # fade + story text 304 + warp to 63; marquee 305
             [20062, 96, 6601], [20063, 3, 1]]         # ending when 6601 is dead; quest 1 accepted
CHOREO += [[32, 4002, 5121, 8, 4502, 1, 5121, -30, -16]]        # NPC 5121 walks right 8 frames; hero walks up to it
for t, (c, r, s) in enumerate([(2, 18, 30), (4, 18, 31), (6, 18, 32), (8, 18, 33), (10, 18, 34),
                               (2, 20, 42), (4, 20, 44), (6, 20, 45)], 10):
    MAP63_TILES[(c, r)] = t                     # tile types 10..17
    TRIGGERS[t] = [0, s] + ([43] if s == 42 else [])
MAP63_SPAWNS.append([5121, 160, 320, 1, 0])     # NPC guard (chatter, cut-scene walker)
REMAP[121] = [121, 121]                         # /mo/121.wml, iconTable row 121, stageTable row 121
SPRITE_IMAGES[121] = [121]                      # layer 0 -> /mo/121.png
TABLES[6] = TABLES[6] + [[121, 0] + [0] * 20]
put('mo/121.wml', wml((16, 24), [(0, 0, 16, 24)], [[(0, 0, 0, 0)]], [(0, 3)], [(0, 0)]))
put('mo/121.png', png(16, 24, 0x3080C0))
CHATTER = {121: ['我是陈塘关的守卫。', '最近东海不太平啊。']}
TABLES[44] = packed([string_table(CHATTER.get(n, ['……'])) for n in range(101, max(CHATTER) + 1)])  # menuStrings[id-101]
put('s/da30.dat', string_table(['101哪吒：父王，孩儿回来了。', '202李靖：东海龙王兴风作浪，你去城中巡视一番，多加小心！',
                                '101哪吒：孩儿遵命！', '*20063', '^1007', '!30']))
put('cj.dat', packed([string_table(['p600', 'p601']), png(32, 32, 0xE04030), png(32, 32, 0x806040)]))  # portraits 1, 2
INFO.update({300: '拜见父王', 301: '回到陈塘关，拜见父王李靖。', 302: '巡视陈塘关', 303: '在城中巡视一圈，看看有无妖怪。',
             304: '东海龙王兴风作浪，祸害百姓。哪吒闹海，从此开始……', 305: '三太子来了！', 306: '连按两次攻击键'})
TABLES[20] = [[1, 0, 300, 301] + [0] * 10, [2, 0, 302, 303] + [0] * 10]   # quests: [2] name, [3] description
TABLES[48] = [[63, 20, 20, 20, 20], [1, 60, 20], [2, 100, 20], [3, 140, 20], [4, 180, 20], [6, 20, 70],
              [7, 60, 70], [8, 100, 70], [50, 36, 20, 28, 40, 36, 20], [9, 140, 70], [10, 180, 70]]
# 48 mapNodes = MapScreen nodes [map, x, y, route x,y...]; node i opens when script {0,1,7,15,21,27,32,36,42,47,52}[i]
# has finished (node 0, the hub, never): node 8 -> map 50 opens with script 42
put('test/ditujiemian.png', png(200, 100, 0x4080A0))
put('d/50.map', map_file([[0, 2, 16, 16, 15, 12] + [-1, -1, 0] * 180, [0, 0], [0, 0], [0, 0], [0, 0],
                          [0, 3, 5001, 40, 80, 0, 0, 6601, 180, 100, 1, 0], [0, 0]]))   # map 50 (world-map node 8):
TABLES[10] = TABLES[10] + [[50], [6601, 1, 1, 1, 601, 1, 0, 0, 0, 0, 0, 0, 0]]  # its boss = the stage's grunt 601
TABLES[18][49][9] = 46                          # killing it runs script 46: the ending


# ---------------------------------------------------------------- encode d.dat
TABLES[22] = by_index(SCRIPTS, 1, [0])
TABLES[23], TABLES[24], TABLES[26] = CHOREO or DUMMY, COMMANDS or DUMMY, DOORS or DUMMY
TABLES[25] = by_index(REMAP, 101, [0, 0])
TABLES[19] = TABLES[19] if TABLES[19] is not DUMMY else by_index(SPRITE_IMAGES, 101, [0])
TABLES[27] = TABLES[27] if TABLES[27] is not DUMMY else by_index(MONSTER_IMAGES, 601, [0])
TABLES[29] = by_index(TRIGGERS, 2, [0])
TABLES[41] = STAGES
TABLES[21] = [INFO.get(i, '暂无') for i in range(max(220, max(INFO) + 1))]
def encode(t):
    return t if isinstance(t, bytes) else string_table(t) if isinstance(t[0], str) else short_table(t)
put('d.dat', packed([encode(t) for t in TABLES]))

# ---------------------------------------------------------------- map 63 and its tile pack /c63.dat
COLS, ROWS_, TILE = 30, 24, 16
def blocked(c, r):
    return c in (0, COLS - 1) or r in (0, ROWS_ - 1) or (6 <= c <= 9 and 6 <= r <= 7) or (20 <= c <= 21 and 14 <= r <= 16)
tiles = []
for r in range(ROWS_):
    for c in range(COLS):
        tiles += [1, 0, 100] if blocked(c, r) else [0, 0, MAP63_TILES.get((c, r), 0)]  # (image m1 wall | m0 floor, cell 0, tile byte)
put('d/63.map', map_file([[0, 2, TILE, TILE, COLS, ROWS_] + tiles,  # row 1: base/collision layer
                          [0, 0], [0, 0], [0, 0], [0, 0],                # rows 2-5: empty layers
                          [0, 3] + sum(MAP63_SPAWNS, []),                # row 6: player spawn, items, NPCs, monsters
                          [0, 0]]))                                      # last row: parsed, never stored
put('c63.dat', packed([string_table(['m0', 'm1']), png(TILE, TILE, 0x3C6E3C), png(TILE, TILE, 0x6E6E6E)]))



if __name__ == '__main__':
    for path, data in sorted(FILES.items()):
        full = os.path.join(ROOT, path)
        os.makedirs(os.path.dirname(full), exist_ok=True)
        with open(full, 'wb') as f:
            f.write(data)
    for path in sorted(FILES):
        print('%6d  /%s' % (len(FILES[path]), path))
