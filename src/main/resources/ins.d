The board holds nine sectors in a 3x3 grid. At the start of each level the mixer shuffles them.
Move the cursor over the board with the arrows or 2, 4, 6, 8 and press fire (5) to enter an empty sector. The right soft key saves the game and returns to the menu.
In a sector your ship flies in eight directions: arrows or 2, 4, 6, 8, and 1, 3, 7, 9 for the diagonals. Fire shoots in the direction the ship faces; at most two shots fly at once. On a touch screen the bar at the bottom moves the ship diagonally.
Destroy every enemy to win the sector, for 100 points times the level. Whirlies and shards do not need to be destroyed. Lose your ship and the sector is lost.
Each sector type has its own enemies: UFOs, arrows, butterflies, bees, bats, chess pieces, smiles, spiders and masks with their shards. Some can only be hit from one side.
Three won sectors in a line, across, down or diagonal, complete the level, with a bonus of 1000 points times the level. Three lost sectors in a line, or no line left that can be won, end the game.
Complete level 7 to win the game.
The right soft key pauses the game: resume, change the options or return to the main menu.
