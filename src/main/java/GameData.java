/**
 * Holds a name and seven integer stats, copied from the constructor arguments into public fields
 * that callers may change.
 */
public final class GameData {
 public String name;
 public int maxHp, hp, gold, itemId, attack, exp, armor;
 
 public GameData(String name, int maxHp, int hp, int gold, int itemId, int attack, int exp, int armor) {
  this.name = name;
  this.maxHp = maxHp;
  this.hp = hp;
  this.gold = gold;
  this.itemId = itemId;
  this.attack = attack;
  this.exp = exp;
  this.armor = armor;
 }
}
