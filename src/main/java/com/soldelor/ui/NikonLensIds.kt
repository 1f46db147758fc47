/*
 * Translates a Z-mount lens ID into a readable lens name through one fixed lookup table, returning
 * null for any ID the table does not list.
 */
package com.soldelor.ui

/** Nikon Z-mount native lens ID codes mapped to lens model names. */
fun nikonZLensModel(id: Long): String? = when (id) {
    // Matching is on exact Long values, and the IDs are not contiguous, so gaps such as 0x0003 or
    // 0x0021 fall to the else branch and give null.
    0x0001L -> "NIKKOR Z 24-70mm f/4 S"
    0x0002L -> "NIKKOR Z 14-30mm f/4 S"
    0x0004L -> "NIKKOR Z 35mm f/1.8 S"
    0x0008L -> "NIKKOR Z 58mm f/0.95 S Noct"
    0x0009L -> "NIKKOR Z 50mm f/1.8 S"
    0x000BL -> "NIKKOR Z DX 16-50mm f/3.5-6.3 VR"
    0x000CL -> "NIKKOR Z DX 50-250mm f/4.5-6.3 VR"
    0x000DL -> "NIKKOR Z 24-70mm f/2.8 S"
    0x000EL -> "NIKKOR Z 85mm f/1.8 S"
    0x000FL -> "NIKKOR Z 24mm f/1.8 S"
    0x0010L -> "NIKKOR Z 70-200mm f/2.8 VR S"
    0x0011L -> "NIKKOR Z 20mm f/1.8 S"
    0x0012L -> "NIKKOR Z 24-200mm f/4-6.3 VR"
    0x0015L -> "NIKKOR Z 50mm f/1.2 S"
    0x0016L -> "NIKKOR Z 24-50mm f/4-6.3"
    0x0017L -> "NIKKOR Z 14-24mm f/2.8 S"
    0x0018L -> "NIKKOR Z MC 105mm f/2.8 VR S"
    0x0019L -> "NIKKOR Z 40mm f/2"
    0x001AL -> "NIKKOR Z DX 18-140mm f/3.5-6.3 VR"
    0x001BL -> "NIKKOR Z MC 50mm f/2.8"
    0x001CL -> "NIKKOR Z 100-400mm f/4.5-5.6 VR S"
    0x001DL -> "NIKKOR Z 28mm f/2.8"
    0x001EL -> "NIKKOR Z 400mm f/2.8 TC VR S"
    0x001FL -> "NIKKOR Z 24-120mm f/4 S"
    0x0020L -> "NIKKOR Z 800mm f/6.3 VR S"
    0x0023L -> "NIKKOR Z 28-75mm f/2.8"
    0x0024L -> "NIKKOR Z 400mm f/4.5 VR S"
    0x0025L -> "NIKKOR Z 600mm f/4 TC VR S"
    0x0026L -> "NIKKOR Z 85mm f/1.2 S"
    0x0027L -> "NIKKOR Z 17-28mm f/2.8"
    0x0028L -> "NIKKOR Z 26mm f/2.8"
    0x0029L -> "NIKKOR Z DX 12-28mm f/3.5-5.6 PZ VR"
    0x002AL -> "NIKKOR Z 180-600mm f/5.6-6.3 VR"
    0x002BL -> "NIKKOR Z DX 24mm f/1.7"
    0x002CL -> "NIKKOR Z 70-180mm f/2.8"
    0x002DL -> "NIKKOR Z 600mm f/6.3 VR S"
    0x002EL -> "NIKKOR Z 135mm f/1.8 S Plena"
    0x002FL -> "NIKKOR Z 35mm f/1.2 S"
    0x0030L -> "NIKKOR Z 28-400mm f/4-8 VR"
    0x0031L -> "NIKKOR Z 28-135mm f/4 PZ"
    0x0032L -> "NIKKOR Z 24-70mm f/2.8 S II"
    0x0033L -> "NIKKOR Z 35mm f/1.4"
    0x0034L -> "NIKKOR Z 50mm f/1.4"
    0x0036L -> "NIKKOR Z 70-200mm f/2.8 VR S II"
    0x003AL -> "NIKKOR Z 120-300mm f/2.8 TC VR S"
    // This entry names a third-party lens rather than a NIKKOR, so the table is not limited to one
    // maker's lenses.
    0x0901L -> "Laowa FFII 10mm F2.8 C&D Dreamer"
    // Entries from 0x8000 describe a lens with the TC-1.4x attached; their codes are separate
    // values, not the base code plus an offset (the 400mm is 0x001E alone, 0x8000 with the
    // converter).
    0x8000L -> "NIKKOR Z 400mm f/2.8 TC VR S + TC-1.4x"
    0x8001L -> "NIKKOR Z 600mm f/4 TC VR S + TC-1.4x"
    0x8002L -> "NIKKOR Z 120-300mm f/2.8 TC VR S + TC-1.4x"
    else -> null
}
