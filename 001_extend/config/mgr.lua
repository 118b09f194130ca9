-- 管理员调整成员 hp: KEYS[1] 成员 hash, ARGV[1] 增减值; 不够扣返回 -1, 否则返回新 hp
local hp = tonumber(redis.call('hget', KEYS[1], 'hp') or '0') + tonumber(ARGV[1])
if hp < 0 then return -1 end
redis.call('hset', KEYS[1], 'hp', hp)
return hp
