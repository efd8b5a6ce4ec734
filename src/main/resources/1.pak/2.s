H 荒芜大地
3 /2.map,/t1.png
8 floor,2
d 1,4
d 3,2
d 5,1
d 6,1
0 3,15
I
