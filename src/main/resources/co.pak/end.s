H 法师营地
V
M /1.pak
6 /1.s
