Triad
Version 1.0.0
A game of nine shooter sectors on a 3x3 board.
