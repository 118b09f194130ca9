-- 存 hp 到保险箱: KEYS[1] 成员 hash, ARGV[1] 数量, hp -> bank_hp; 不够返回 -1, 否则返回 hp 余额
local n = tonumber(ARGV[1])
local hp = tonumber(redis.call('hget', KEYS[1], 'hp') or '0')
if n <= 0 or hp < n then return -1 end
redis.call('hincrby', KEYS[1], 'bank_hp', n)
return redis.call('hincrby', KEYS[1], 'hp', -n)
