[playlist]
NumberOfEntries=2
File1=/live
Title1=Station Live
Length1=-1
File2=night-talk.wav
Title2=Night Talk
Length2=2
Version=2
