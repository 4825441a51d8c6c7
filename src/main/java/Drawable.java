/** Marks what the game draws: SpriteAnimation and the all-static GameMap. */
interface Drawable
{
}
