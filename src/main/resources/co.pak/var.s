7 floor,0
7 s,0
