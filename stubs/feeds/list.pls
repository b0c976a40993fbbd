[playlist]
NumberOfEntries=2
File1=../audio/track1.mp3
Title1=Stub Track One
Length1=3
File2=../live/stream.mp3
Title2=Stub Radio
Length2=-1
Version=2
