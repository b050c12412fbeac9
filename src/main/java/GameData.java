public final class GameData {
 public String name;
 public int level, hp, attack, defense, speed, exp, armor;
 
 public GameData(String name, int level, int hp, int attack, int defense, int speed, int exp, int dag) {
  this.name = name;
  this.level = level;
  this.hp = hp;
  this.attack = attack;
  this.defense = defense;
  this.speed = speed;
  this.exp = exp;
  this.armor = dag;
 }
}
