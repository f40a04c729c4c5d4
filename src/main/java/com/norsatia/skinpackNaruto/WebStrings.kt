package com.norsatia.skinpackNaruto

/**
 * The preview page, a plain stand-in for a 3D skin viewer: a 2D canvas draws the skin's front
 * view, cut from the 64x64 skin layout, scaled to fit width x height without smoothing.
 * PreViewActivity loads defText1 + "img.src=..." + defText2 + defText3 + "width,height" + defText4.
 */
object WebStrings {
    const val defText1 = """<html><body style="margin:0"><canvas id="c"></canvas><script>
var img = new Image();"""

    // Each part: source x, y, width, height on the skin, then x, y on a 16x32 figure.
    const val defText2 = """
var parts = [[8, 8, 8, 8, 4, 0], [20, 20, 8, 12, 4, 8], [44, 20, 4, 12, 0, 8], [36, 52, 4, 12, 12, 8],
    [4, 20, 4, 12, 4, 20], [20, 52, 4, 12, 8, 20]];
function draw(w, h) {
    var c = document.getElementById("c"), g = c.getContext("2d");
    c.width = w;
    c.height = h;
    var s = Math.min(w / 16, h / 32), x = (w - 16 * s) / 2;
    g.imageSmoothingEnabled = false;
    parts.forEach(function (p) {
        g.drawImage(img, p[0], p[1], p[2], p[3], x + p[4] * s, p[5] * s, p[2] * s, p[3] * s);
    });
}
"""

    const val defText3 = "img.onload = function () { draw("

    const val defText4 = """); };
</script></body></html>"""
}
