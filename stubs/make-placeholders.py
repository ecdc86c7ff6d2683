#!/usr/bin/env python3
"""Makes the stub backend's placeholder files in stubs/data: solid-colour PNGs, a one-page PDF
and a one-second solid-colour video (needs ffmpeg: apt-get install ffmpeg). They stand in for
the images, documents and videos of the vendor's content; run once, the results are committed."""
import os, struct, subprocess, zlib

DATA = os.path.join(os.path.dirname(os.path.abspath(__file__)), "data")


def png(path, rgb, width=160, height=120):
    row = b"\0" + bytes(rgb) * width
    def chunk(kind, body):
        return struct.pack(">I", len(body)) + kind + body + struct.pack(">I", zlib.crc32(kind + body))
    write(path, b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
          + chunk(b"IDAT", zlib.compress(row * height, 9)) + chunk(b"IEND", b""))


def pdf(path, text):
    stream = b"BT /F1 24 Tf 72 720 Td (" + text.encode() + b") Tj ET"
    objects = [b"<< /Type /Catalog /Pages 2 0 R >>", b"<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
               b"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R"
               b" /Resources << /Font << /F1 5 0 R >> >> >>",
               b"<< /Length %d >>\nstream\n" % len(stream) + stream + b"\nendstream",
               b"<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"]
    out, offsets = b"%PDF-1.4\n", []
    for number, body in enumerate(objects, 1):
        offsets.append(len(out))
        out += b"%d 0 obj\n" % number + body + b"\nendobj\n"
    xref = len(out)
    out += b"xref\n0 %d\n0000000000 65535 f \n" % (len(objects) + 1)
    out += b"".join(b"%010d 00000 n \n" % offset for offset in offsets)
    out += b"trailer\n<< /Size %d /Root 1 0 R >>\nstartxref\n%d\n%%%%EOF\n" % (len(objects) + 1, xref)
    write(path, out)


def video(path, colour):
    os.makedirs(os.path.dirname(path), exist_ok=True)
    subprocess.run(["ffmpeg", "-loglevel", "error", "-y", "-f", "lavfi", "-i", f"color=c={colour}:s=64x64:d=1:r=5",
                    "-c:v", "libx264", "-pix_fmt", "yuv420p", "-movflags", "+faststart", path], check=True)


def write(path, content):
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "wb") as f:
        f.write(content)


# One colour a kind: divisions in distinct hues, backgrounds dark, news light, gallery warm.
png(f"{DATA}/media/app-background.png", (0x1f, 0x3a, 0x5f), 320, 180)
for division, rgb in ((101, (0x1e, 0x88, 0xe5)), (102, (0x43, 0xa0, 0x47)), (103, (0x8e, 0x24, 0xaa)), (104, (0xf4, 0x51, 0x1e))):
    png(f"{DATA}/media/division-{division}.png", rgb)
    png(f"{DATA}/content/{division}/all/img/news-1.png", (0xbb, 0xde, 0xfb))
for name, rgb in (("background-1", (0x0d, 0x47, 0xa1)), ("background-2", (0x1b, 0x5e, 0x20)), ("news-2", (0xc8, 0xe6, 0xc9)),
                  ("gallery-1", (0xff, 0xb3, 0x00)), ("gallery-2", (0xe6, 0x51, 0x00)), ("gallery-3", (0xc6, 0x28, 0x28)),
                  ("poll", (0x00, 0x83, 0x8f))):
    png(f"{DATA}/content/101/all/img/{name}.png", rgb, *((320, 180) if name.startswith("background") else ()))
pdf(f"{DATA}/content/101/all/doc/info.pdf", "Placeholder document")
video(f"{DATA}/content/101/all/video/clip.mp4", "0x2e7d32")
