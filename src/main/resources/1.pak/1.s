H 法师营地
3 /1.map,/t1.png
8 floor,1
f
< 2,d,8,6
0 5,5
I
