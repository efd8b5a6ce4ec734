H 法师营地
M /1.pak
6 /1.s
