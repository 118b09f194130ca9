-- 成员之间转 hp: KEYS[1] 转出, KEYS[2] 转入, ARGV[1] 数量; 不够返回 -1, 否则返回转出方余额
local n = tonumber(ARGV[1])
local hp = tonumber(redis.call('hget', KEYS[1], 'hp') or '0')
if n <= 0 or hp < n then return -1 end
redis.call('hincrby', KEYS[2], 'hp', n)
return redis.call('hincrby', KEYS[1], 'hp', -n)
