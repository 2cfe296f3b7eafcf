#!/usr/bin/env python3
"""Writes src/main/resources: lang.dat, 1.pak, the tone sequences, blank plain-coloured art
(PNG and .sprite), the background maps with their spawns, and the actor template files in the
format MainGame.loadTemplates reads. Run from the project root: python3 tools/resources.py"""
import os, struct, zlib

OUT = "src/main/resources"


def put(name, data):
    path = os.path.join(OUT, name)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "wb") as f:
        f.write(data)


def png(w, h, rgb):
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    row = b"\0" + bytes(rgb) * w
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(row * h)) + chunk(b"IEND", b""))


def image(name, w, h, rgb):
    put(name + ".png", png(w, h, rgb))


def sprite(name, w, h, frames, rgb, sets=None, boxes=False, slots=()):
    """A sheet of one row of frames; sets lists the frame sets (one sequence each), slots the
    (x, y, alignment) points where children and shots attach, the same in every frame."""
    image(name, w * frames, h, rgb)
    data = bytes([0, frames, w, h]) + b"".join(bytes([i, 0]) for i in range(frames)) + b"\0"
    sets = sets or []
    data += bytes([len(sets)]) + b"".join(bytes([0, len(s)] + s) for s in sets)
    data += b8(len(slots)) + b"".join(b8(*slot) * frames for slot in slots)
    if boxes:
        data += bytes([2, 2, w - 4, h - 4]) * frames
    put(name + ".sprite", data)


def s16(*values):
    return b"".join(struct.pack(">h", v) for v in values)


def b8(*values):
    return bytes(v & 0xFF for v in values)


# ScriptRunner commands
def velocity(vx, vy, ticks_x=0, ticks_y=0): return b8(0) + s16(vx, vy) + b8(ticks_x, ticks_y)
def heading(angle, step, speed, ticks=0): return b8(1) + s16(angle, step, speed) + b8(ticks)
def animate(frame_set, lives, period, clean, frame=-1): return b8(2, frame_set, lives, period, clean, frame)
def fire(angle, step, count, interval, unit, speed, limit, delay, spacing=0):
    return b8(3) + s16(angle, step, count, interval) + b8(unit) + s16(speed) + b8(limit, delay) + s16(spacing) + b8(255)
def home(angle, turn, ticks): return b8(4) + s16(angle, turn, ticks)
def weave(scale_x, scale_y, offset, step, cycles): return b8(5) + s16(scale_x, scale_y, offset, step, cycles)
def wait(ticks): return b8(6) + s16(ticks)
def drop_child(slot): return b8(7, slot)
def move_to(x, y, max_step, divisor): return b8(8) + s16(x, y, max_step) + b8(divisor)

AIM = -1000  # an angle relative to the direction to the player


def actor(sprite_name, kind=0, team=0, health=1, damage=1, layer=4, bounds=0, action=-1, drops=0,
          children=(), scripts=(), start=None):
    """children: (template, map slot, attach mode); scripts run in a chain, each after the last."""
    data = struct.pack(">H", len(sprite_name)) + sprite_name.encode()
    data += b8(kind, team) + s16(health, damage) + b8(layer, bounds, action, drops, len(children))
    data += b"".join(b8(*c) for c in children) + b8(len(scripts))
    for i, s in enumerate(scripts):
        data += b8(len(s)) + s + b8(i + 1 if i + 1 < len(scripts) else -1, 0)
    return data + b8(-1 if not scripts else (start or 0))


def templates(name, actors):
    put(name, b8(len(actors)) + b"".join(actors))


def utf(text):
    data = text.encode("utf-8")
    return struct.pack(">H", len(data)) + data


TEXTS = {
    0: "PLAY", 1: "HIGH SCORES", 2: "SETTINGS", 3: "HELP", 4: "ABOUT", 5: "EXIT",
    6: "SOUND", 7: "AUTOFIRE",
    8: "Move the ship with %KM.\nFire with %K5: hold it, or turn autofire on in the settings.\n"
       "Fire the beam with %K0 once its charge bar is full.\nPower-ups raise your weapon; from the "
       "third stage your arms fire too. Shoot a whole formation for a bonus.\n"
       "The right soft key leaves a level. When the game is hidden it pauses: press * to go on.",
    9: "SETTINGS", 10: "HIGH SCORES", 11: "BEST PILOTS",
    12: "A vertical shoot-'em-up for MIDP 2.0 handsets.",
    13: "ARES", 14: "DEIMOS", 15: "PHOBOS", 16: "ZEPHYR", 17: "BOREAS", 18: "NOTUS",
    19: "ERIS", 20: "DYSNOMIA", 21: "NIX",
    22: "\\d0Pilot, the three systems have gone dark.\\d1A swarm holds every planet. Clear them "
        "one by one, and mind the mothership at the end of each system.\\d0Understood. "
        "Launching now.",
    23: "%U, %U, %U and %U", 26: "'%U'",
    33: "FALCON\nBalanced ship. Its arms fire wide.",
    34: "HORNET\nFast arms that alternate their spread.",
    35: "TITAN\nTwin cannon at full power.",
    39: "SYSTEM I: THE RED GIANT", 40: "SYSTEM II: THE STORM BELT", 41: "SYSTEM III: THE DARK RIM",
    46: "ON", 47: "OFF", 51: "NEW", 63: "LOADING", 69: "PAUSED - PRESS * TO GO ON",
    118: "FATAL ERROR",
}


def main():
    put("lang.dat", struct.pack(">i", 119) + b"".join(utf(TEXTS.get(i, "")) for i in range(119)))
    put("1.pak", s16(4, 0))
    # JSR-135 tone sequences: version 1, tempo, a block of note and duration pairs, played
    for i, notes in enumerate([[60, 62, 64, 65, 67, 65, 64, 62], [48, 55, 52, 55], [40], [72, 76, 79, 84],
                               [84], [45, 44, 45, 47], [67, 72], [60, 67, 72, 79]]):
        put("%d.ott" % i, b8(-2, 1, -3, 30, -5, 0, *sum([[n, 8] for n in notes], []), -6, 0, -7, 0))

    for name, w, h, rgb in [("cmcc", 120, 60, (200, 30, 30)), ("cp", 120, 60, (30, 30, 200)),
                            ("gameLogo", 160, 50, (250, 200, 40)), ("logo", 8, 8, (250, 200, 40)),
                            ("beyond/0", 240, 120, (20, 20, 60)), ("beyond/1", 36, 17, (200, 60, 60)),
                            ("beyond/2", 48, 24, (60, 200, 60)), ("intro_bg", 240, 320, (10, 10, 40)),
                            ("intro_planet", 120, 120, (160, 80, 40)), ("locked", 16, 16, (120, 120, 120)),
                            ("shadow_satellite", 10, 6, (20, 40, 40)), ("e1_bg", 48, 48, (40, 20, 20)),
                            ("e2_bg", 48, 48, (20, 40, 30)), ("e3_bg", 48, 48, (30, 20, 45))]:
        image(name, w, h, rgb)
    for i in range(5):
        image("dialog%d" % i, 48, 72, (90 + 30 * i, 120, 160 - 20 * i))
    for i in range(3):
        image("shadow%d" % i, 24, 24, (20, 40, 40))

    sprite("schars", 8, 10, 10, (255, 255, 255))
    sprite("lchars", 10, 12, 13, (255, 230, 120))
    sprite("tooltips", 40, 14, 3, (240, 240, 240))
    sprite("tooltips_panel", 48, 18, 2, (0, 72, 84))
    sprite("panel_border", 8, 8, 8, (29, 171, 196))
    sprite("arrows", 12, 8, 2, (59, 227, 255))
    sprite("ui2", 165, 23, 2, (0, 116, 138))
    sprite("ui", 12, 23, 2, (59, 227, 255))
    sprite("char_panel", 165, 24, 3, (0, 152, 179))
    sprite("planet_cursor", 6, 6, 4, (255, 255, 0))
    sprite("planets", 20, 20, 11, (90, 160, 220))
    sprite("island0", 40, 30, 1, (60, 90, 50))
    sprite("island1", 60, 40, 1, (70, 70, 60))

    for i, rgb in enumerate([(80, 200, 255), (255, 160, 60), (160, 255, 120)]):
        sprite("ship%d" % i, 24, 24, 3, rgb, [[0], [1], [2]], boxes=True,
               slots=[(12, 12, 3), (-2, 16, 3), (26, 16, 3), (12, 0, 0x21)])
    sprite("arm", 10, 10, 1, (200, 200, 255))
    sprite("shield", 30, 30, 3, (30, 90, 140), [[0], [1], [2]])
    sprite("exhaust", 4, 4, 3, (255, 200, 80))
    # the player's side (team 3) shows frame 5 when it hits
    sprite("shot", 4, 12, 6, (255, 255, 160), [[0]])
    sprite("armshot", 4, 8, 6, (160, 255, 255), [[0]])
    sprite("flash", 8, 8, 2, (255, 255, 255))
    sprite("beam", 12, 240, 6, (120, 220, 255), [[0, 1], [0], [2, 3], [3, 2]])
    sprite("item", 10, 10, 2, (255, 220, 0))
    sprite("powerup", 12, 12, 2, (0, 255, 120))
    sprite("popup", 30, 10, 1, (255, 255, 255))
    sprite("spark", 8, 8, 3, (255, 255, 200))
    sprite("explosion", 24, 24, 4, (255, 140, 0))
    sprite("explosion_big", 40, 40, 4, (255, 90, 0))
    sprite("explosion_small", 12, 12, 4, (255, 200, 0))
    sprite("bullet", 6, 6, 2, (255, 80, 80))
    sprite("missile", 6, 10, 1, (255, 120, 200))
    sprite("enemy_a", 20, 20, 2, (200, 60, 60), boxes=True)
    sprite("enemy_b", 24, 20, 2, (200, 100, 40), boxes=True)
    sprite("enemy_c", 20, 24, 2, (160, 40, 160), boxes=True)
    sprite("enemy_d", 32, 28, 2, (120, 120, 40), [[0], [1]], boxes=True)
    sprite("turret", 10, 10, 1, (220, 220, 80))

    # the player's sixteen templates, in the roles Player2 gives them
    flash = animate(-1, 1, 1, 1)
    for n in range(3):
        ship = "ship%d" % n
        shots = [actor("shot", 1, 3, 1, 1 + stage // 2, 3, 13, scripts=[velocity(0, -12288)])
                 for stage in range(4)]
        arm_shots = [actor("armshot", 1, 3, 1, 1, 3, 15, scripts=[heading(a, 0, 10240)]) for a in (20, 340)]
        arm_shots += [actor("armshot", 1, 3, 1, 2, 3, 15, scripts=[heading(a, 0, 8192), home(-1, 8, 40)])
                      for a in (10, 350)]
        templates("player%d.map" % n, [
            actor(ship, 1, 0, 1, 20, 4, scripts=[velocity(0, -4096), wait(15), velocity(0, 0)]),
            actor(ship, 1), actor(ship, 1, scripts=[velocity(0, -12288)]),
            actor("arm"), actor("arm")] + shots + arm_shots + [
            actor("flash", layer=5, scripts=[flash]), actor("shield", layer=3), actor("exhaust", layer=2)])

    effect = [animate(-1, 1, 1, 1)]
    templates("shared.map", [
        actor("item", 2, 2, 1, 0, 3, 2, scripts=[velocity(0, 2048)]),
        actor("explosion", layer=5, scripts=effect), actor("spark", layer=5),
        actor("beam", 1, 3, -100, 1, 3),
        actor("popup", layer=6, scripts=[velocity(0, -1024), animate(-1, 1, 20, 1)]),
        actor("explosion_big", layer=5, scripts=effect), actor("explosion_small", layer=5, scripts=effect),
        actor("spark", layer=5), actor("flash", layer=5), actor("powerup", 2, 2, 1, 0, 3, 15)])

    # enemies: 0 bullet, 1 missile, 2 drone, 3 shooter, 4 weaver, 5 turner, 6 diver, 7 carrier,
    # 8 launcher, 9 the carrier's turret
    for s in range(3):
        f = s + 1
        templates("enemy%d.map" % s, [
            actor("bullet", 2, 1, 1, 1, 5, 15),
            actor("missile", 2, 1, 1, 1, 5, 15, scripts=[home(AIM, 6, 45)]),
            actor("enemy_a", 2, 0, 2 * f, 1, 4, 14, scripts=[velocity(0, 3072)]),
            actor("enemy_b", 2, 0, 4 * f, 1, 4, 14, drops=1, scripts=[
                velocity(0, 2048), wait(20), velocity(0, 0), fire(AIM, 0, 1, 15, 0, 5120, 3, 10),
                velocity(0, 3072)]),
            actor("enemy_a", 2, 0, 2 * f, 1, 4, 14, scripts=[velocity(0, 2048), weave(20, 0, 0, 10, 3),
                                                             velocity(0, 3072)]),
            actor("enemy_c", 2, 0, 3 * f, 1, 4, 14, scripts=[velocity(0, 3072), wait(25), heading(270, 6, -1)]),
            actor("enemy_c", 2, 0, 3 * f, 1, 4, 15, scripts=[move_to(120, 100, 4096, 8), wait(10),
                                                             heading(AIM, 0, 8192)]),
            actor("enemy_d", 2, 0, 8 * f, 1, 4, 14, drops=2, children=[(9, 0, 0)], scripts=[
                velocity(0, 1536), wait(40), drop_child(0), animate(1, -1, 2, 0), velocity(0, 3072)]),
            actor("enemy_d", 2, 0, 6 * f, 1, 4, 14, drops=1, scripts=[
                velocity(0, 1536), wait(15), fire(165, 30, 2, 0, 1, 3072, 2, 30), velocity(0, 3072)]),
            actor("turret", 2, 0, 2 * f, 1, 5, scripts=[fire(AIM, 0, 1, 25, 0, 4096, 10, 0)])])

    kinds = [[2, 4, 3], [2, 4, 5, 6], [3, 5, 6, 7], [2, 4, 7, 8], [3, 6, 7, 8], [4, 5, 8, 6],
             [2, 3, 7, 8], [5, 6, 7, 8], [3, 4, 7, 8]]
    for level in range(9):
        cols = 40
        spawns = [(-1, 0, 0, 1), (-1, 1, 1, 2)]
        spawns += [(2, 40 + 40 * i, 0, 4 if i == 0 else 0) for i in range(5)]
        for i in range(10):
            spawns.append((kinds[level][i % len(kinds[level])], 30 + (i * 67) % 180, -1, 8))
        spawns += [(4, 60 + 30 * i, 1, 4 if i == 0 else 1) for i in range(4)]
        islands = [(0, 30, 800), (1, 150, 500), (0, 100, 200)]
        data = struct.pack(">ii", 1, cols) + bytes(cols) + struct.pack(">i", len(spawns))
        data += b"".join(b8(*r) for r in spawns) + struct.pack(">i", len(islands))
        data += b"".join(b8(t) + s16(x, y) for t, x, y in islands)
        put("bg%d.map" % level, data)

    # bosses, in the part indices BossSprite reads; their unbreakable shells (health -100) do no
    # damage, so shots pass through them to the parts
    bullet = actor("bullet", 2, 1, 1, 1, 5, 15)
    missile = actor("missile", 2, 1, 1, 1, 5, 15, scripts=[home(AIM, 6, 45)])
    sprite("boss0", 40, 40, 1, (150, 40, 90))
    sprite("boss0_tail", 24, 24, 1, (120, 40, 80))
    sprite("boss0_body", 20, 20, 1, (90, 30, 60))
    sprite("boss0_head", 20, 20, 1, (230, 80, 150), boxes=True)
    sprite("boss0_wreck", 20, 20, 1, (60, 50, 55))
    sprite("boss0_core", 16, 16, 1, (255, 200, 220))
    paths = [[(40, 40), (200, 100), (40, 160), (200, 220), (120, 420)],
             [(200, 40), (40, 100), (200, 160), (40, 220), (120, 420)],
             [(120, 60), (200, 140), (120, 220), (40, 140), (120, 60), (-60, 60)],
             [(40, 200), (120, 60), (200, 200), (300, 100)],
             [(200, 60), (40, 60), (40, 200), (200, 200), (120, -80)],
             [(120, 160), (40, 40), (200, 40), (120, 160), (120, 420)]]
    templates("boss0.map", [
        actor("boss0", 2, 0, -100, 0, 4, children=[(11, 0, 0)]),
        actor("boss0_tail", 2, 0, -100, 0, 4, children=[(12, 0, 0)]),
        actor("boss0_body", 0, 0, -100, 0, 4, children=[(10, 0, 0)]),
        actor("boss0_wreck", 2, 1, -50, 1, 4)]
        + [actor("boss0", scripts=[move_to(x, y, 4096, 6) for x, y in path]) for path in paths] + [
        actor("boss0_head", 2, 0, 4, 1, 5), actor("boss0_core", 2, 0, -100, 0, 5),
        actor("boss0_head", layer=5)]
        + [actor("boss0_core", scripts=[wait(15 + 5 * i), fire(0, 45, 8, 0, 25, 3072, 3, 25 - 2 * i)])
           for i in range(6)]
        + [actor("boss0_head", scripts=[wait(10 + 3 * i), fire(AIM, 0, 1, 40, 25, 4096, 3, 0)])
           for i in range(6)] + [bullet])

    sprite("boss1", 80, 48, 1, (60, 110, 150), slots=[(4, 24, 3), (76, 24, 3), (40, 24, 3), (40, 44, 1)])
    sprite("boss1_hand", 24, 24, 1, (90, 150, 200), boxes=True)
    sprite("boss1_plate", 24, 16, 1, (40, 70, 100))
    sprite("boss1_weapon", 20, 28, 1, (200, 200, 90), boxes=True)
    sprite("boss1_core", 20, 16, 1, (255, 120, 80), boxes=True)
    sprite("boss1_stub", 16, 16, 1, (50, 60, 70))
    templates("boss1.map", [
        actor("boss1", 2, 0, -100, 0, 4, children=[(1, 0, 0), (2, 1, 0), (3, 2, 0), (4, 3, 0)],
              scripts=[move_to(120, 70, 3072, 8), weave(40, 0, 0, 4, 100)]),
        actor("boss1_hand", 2, 0, 6, 1, 5, scripts=[wait(30), fire(AIM, 0, 1, 30, 5, 4096, 100, 0)]),
        actor("boss1_hand", 2, 0, 6, 1, 5, scripts=[wait(45), fire(AIM, 0, 1, 30, 5, 4096, 100, 0)]),
        actor("boss1_plate", 2, 0, -100, 0, 5),
        actor("boss1_weapon", 2, 0, 8, 1, 5, scripts=[wait(40), fire(150, 30, 3, 0, 7, 3072, 100, 40)]),
        bullet, missile, bullet, bullet, bullet, bullet,
        actor("boss1_core", 2, 0, 6, 1, 5, scripts=[fire(AIM, 0, 1, 50, 6, 3072, 100, 0)]),
        actor("boss1_stub", 2, 1, -50, 1, 5), actor("boss1_stub", 2, 1, -50, 1, 5)])

    sprite("boss2", 60, 40, 1, (80, 80, 80), slots=[(0, 20, 3), (60, 20, 3), (30, 20, 3), (30, 20, 3)])
    sprite("boss2_hand", 28, 28, 1, (140, 200, 120), boxes=True)
    sprite("boss2_wreck", 16, 16, 1, (60, 70, 60))
    sprite("boss2_form2", 72, 48, 1, (90, 140, 80), slots=[(36, 30, 3), (36, 24, 3)])
    sprite("boss2_form3", 90, 56, 1, (110, 160, 60), slots=[(45, 36, 3)])
    sprite("boss2_core", 20, 20, 1, (255, 240, 120), boxes=True)
    templates("boss2.map", [
        actor("boss2", 0, 0, -100, 0, 4, children=[(1, 0, 0), (2, 1, 0)], scripts=[move_to(120, 80, 3072, 8)]),
        actor("boss2_hand", 2, 0, 6, 1, 5), actor("boss2_hand", 2, 0, 6, 1, 5),
        actor("boss2_wreck", 2, 1, -50, 1, 5), actor("boss2_wreck", 2, 1, -50, 1, 5),
        actor("boss2_form2", 2, 0, -100, 0, 4, children=[(6, 0, 0)]), actor("boss2_core", 2, 0, 8, 1, 5),
        actor("boss2_form3", 2, 0, -100, 0, 4, children=[(8, 0, 0)]), actor("boss2_core", 2, 0, 10, 1, 5),
        bullet, missile, bullet, bullet, bullet,
        actor("boss2", scripts=[wait(20), fire(AIM, 0, 1, 25, 9, 4096, 100, 0)]),
        actor("boss2", scripts=[wait(32), fire(200, -40, 3, 0, 9, 3072, 100, 35)]),
        actor("boss2", scripts=[velocity(0, 0)])]
        + [actor("boss2", scripts=[move_to(x, 90, 3072, 6), wait(30)]) for x in (60, 180)]
        + [actor("boss2", scripts=[fire(AIM, 0, 1, 20, 9, 4096, 2, 0)]),
           actor("boss2", scripts=[fire(0, 45, 8, 0, 9, 3072, 1, 0)])]
        + [actor("boss2", scripts=[move_to(x, y, 3072, 6), wait(25)]) for x, y in ((60, 70), (180, 70), (120, 130))]
        + [actor("boss2", scripts=[fire(AIM, 0, 1, 15, 9, 5120, 2, 0)]),
           actor("boss2", scripts=[fire(0, 30, 12, 0, 9, 3072, 1, 0)]),
           actor("boss2", scripts=[fire(150, 60, 2, 0, 10, 3072, 1, 0)])])


main()
